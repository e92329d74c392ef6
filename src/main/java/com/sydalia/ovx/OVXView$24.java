package com.sydalia.ovx;

import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows the connecting countdown image in the middle of the view, pulsing until the call starts
 * or fails.
 */
final class OVXView$24 implements Runnable {

	private final OVXView this$0;

	OVXView$24(OVXView this_0) {
		this.this$0 = this_0;
	}

	public final void run() {
		ImageView image = new ImageView(OVXView.parentActivity);
		image.setImageBitmap(OVXView.countdownImage);
		Animation animation = new AlphaAnimation(1.0f, 0.3f);
		animation.setDuration(1000);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setAnimationListener(new OVXView$24$1(this));
		this$0.countdownView = image;
		this$0.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		image.startAnimation(animation);
	}
}
