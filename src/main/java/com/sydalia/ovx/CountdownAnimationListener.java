package com.sydalia.ovx;

import android.view.animation.Animation;

/**
 * Animation listener that ignores all callbacks; the task is kept but never used.
 */
final class CountdownAnimationListener implements Animation.AnimationListener {
	
	private final CountdownImageTask task;

	CountdownAnimationListener(CountdownImageTask task){
	    this.task = task;
	}
	
	/**
	 * All callbacks are empty, so attaching this listener leaves the animation unchanged.
	 */
	public final void onAnimationStart(Animation animation) {    
	}

	public final void onAnimationEnd(Animation animation) {
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
