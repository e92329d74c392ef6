package com.sydalia.ovx;

import android.view.animation.Animation;

/**
 * Animation listener that ignores all callbacks; the outer reference is kept but never used.
 */
final class OVXView$24$1 implements Animation.AnimationListener {
	
	private final OVXView$24 this$1;

	OVXView$24$1(OVXView$24 this_1){
		super();
	    this.this$1 = this_1;
	}
	
	public final void onAnimationStart(Animation animation) {    
	}

	public final void onAnimationEnd(Animation animation) {
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
