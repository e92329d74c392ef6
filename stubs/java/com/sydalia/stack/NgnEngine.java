/* Stand-in for the SIP/media stack's engine (the stack is not available): it starts only once the
   native stack was initialized, and posts notifications through the system's NotificationManager. */
package com.sydalia.stack;

import android.app.NotificationManager;
import android.content.Context;

public class NgnEngine {
	protected static NgnEngine sInstance;
	private static boolean sStackInitialized;

	protected boolean mStarted;
	protected final NotificationManager mNotifManager;
	private final NgnConfigurationService mConfigurationService = new NgnConfigurationService();

	protected NgnEngine() {
		mNotifManager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void initialize() {
		sStackInitialized = true;
	}

	public static NgnEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NgnEngine();
		}
		return sInstance;
	}

	public boolean start() {
		mStarted = sStackInitialized;
		return mStarted;
	}

	public boolean stop() {
		mStarted = false;
		return true;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public NgnConfigurationService getConfigurationService() {
		return mConfigurationService;
	}
}
