/* Stand-in for the SIP/media stack's MSRP (chat and file transfer) session (the stack is not
   available). This SDK opens no MSRP session, so none is ever active. */
package com.sydalia.stack.sip;

import com.sydalia.stack.media.NgnMediaType;
import com.sydalia.stack.utils.NgnPredicate;

public class NgnMsrpSession {
	private final NgnMediaType mMediaType;

	private NgnMsrpSession(NgnMediaType mediaType) {
		mMediaType = mediaType;
	}

	public static boolean hasActiveSession(NgnPredicate<NgnMsrpSession> predicate) {
		return false;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}
}
