/* Stand-in for the SIP/media stack's application class (the stack is not available): keeps the
   application context that the stack's services use. */
package com.sydalia.stack;

import android.app.Application;
import android.content.Context;

import com.sydalia.utils.AndroidUtils;

public class NgnApplication extends Application {
	private static NgnApplication sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static Context getContext() {
		return sInstance;
	}

	public static boolean isCpuNeon() {
		return AndroidUtils.getCpuFeatures().contains("neon");
	}
}
