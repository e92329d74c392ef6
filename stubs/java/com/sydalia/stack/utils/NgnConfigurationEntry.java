/* Stand-in for the SIP/media stack's configuration entries (the stack is not available). */
package com.sydalia.stack.utils;

public class NgnConfigurationEntry {
	public static final String MEDIA_CODECS = "MEDIA_CODECS";
	public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE";
	/** Every codec bit set: all codecs enabled. */
	public static int DEFAULT_MEDIA_CODECS = ~0;
}
