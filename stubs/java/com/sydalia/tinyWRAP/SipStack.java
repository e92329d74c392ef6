/* Stand-in for the native SIP stack (the stack is not available): keeps the codecs it is given. */
package com.sydalia.tinyWRAP;

public class SipStack {
	private static long sCodecs = ~0L;

	public static boolean setCodecs_2(long codecs) {
		sCodecs = codecs;
		return true;
	}
}
