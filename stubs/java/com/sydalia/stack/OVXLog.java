/* Stand-in for the SIP/media stack's logger (the stack is not available): writes to android.util.Log. */
package com.sydalia.stack;

import android.util.Log;

public final class OVXLog {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
