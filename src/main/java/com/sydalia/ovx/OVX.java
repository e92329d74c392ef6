/*
 * Application subclass of NgnApplication that only logs when constructed.
 */
package com.sydalia.ovx;

import com.sydalia.stack.NgnApplication;
import com.sydalia.stack.OVXLog;

public class OVX
extends NgnApplication
{
	private final static String TAG = OVX.class.getCanonicalName();

	public OVX(){
		OVXLog.d(TAG, "OVX()");
	}
}
