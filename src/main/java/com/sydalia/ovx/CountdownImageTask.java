/*
 * A Runnable that startAVCall posts to the UI thread: it wraps the countdown bitmap in an
 * ImageView, centres it in the OVX view, stores it as countdownView so the call's success block
 * can remove it, and starts an endless fade.
 */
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
final class CountdownImageTask implements Runnable {

	private final OVXView view;

	CountdownImageTask(OVXView view) {
		this.view = view;
	}

	public final void run() {
		ImageView image = new ImageView(OVXView.parentActivity);
		image.setImageBitmap(OVXView.countdownImage);
		// Alpha goes from 1.0 to 0.3 in one second and back again in reverse, so each full pulse
		// takes two seconds and never stops by itself.
		Animation animation = new AlphaAnimation(1.0f, 0.3f);
		animation.setDuration(1000);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setAnimationListener(new CountdownAnimationListener(this));
		view.countdownView = image;
		view.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		image.startAnimation(animation);
	}
}
