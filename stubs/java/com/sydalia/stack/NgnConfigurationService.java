/* Stand-in for the SIP/media stack's configuration service (the stack is not available): keeps the
   stack's settings in the application's shared preferences. */
package com.sydalia.stack;

import android.content.Context;
import android.content.SharedPreferences;

public class NgnConfigurationService {
	private SharedPreferences preferences() {
		return NgnApplication.getContext().getSharedPreferences("ngn", Context.MODE_PRIVATE);
	}

	public int getInt(String entry, int defaultValue) {
		return preferences().getInt(entry, defaultValue);
	}

	public boolean putInt(String entry, int value) {
		return preferences().edit().putInt(entry, value).commit();
	}
}
