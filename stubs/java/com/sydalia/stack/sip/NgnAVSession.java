/* Stand-in for the SIP/media stack's audio/video session (the stack is not available): a call to a
   well-formed sip:<user>@<host>:<port> address is taken as connected; its video views are plain
   coloured Views; it keeps the camera in use and the last blank packet pushed. */
package com.sydalia.stack.sip;

import android.graphics.Color;
import android.view.View;

import com.sydalia.stack.NgnApplication;
import com.sydalia.stack.media.NgnMediaType;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NgnAVSession {
	private static final List<NgnAVSession> sActiveSessions = new CopyOnWriteArrayList<NgnAVSession>();

	private boolean mFrontFacingCamera = true;
	private View mConsumerView;
	private View mProducerView;
	private byte[] mBlankPacket;

	/** The stand-in carries no media, so the media type changes nothing. */
	public static NgnAVSession createOutgoingSession(NgnMediaType mediaType) {
		return new NgnAVSession();
	}

	public static boolean hasActiveSession() {
		return !sActiveSessions.isEmpty();
	}

	public boolean makeCall(String remoteUri) {
		if (remoteUri == null || !remoteUri.matches("sip:[^@:]+@[^@:]+:\\d+")) {
			return false;
		}
		sActiveSessions.add(this);
		return true;
	}

	public boolean hangUpCall() {
		return sActiveSessions.remove(this);
	}

	public View startVideoConsumerPreview() {
		if (mConsumerView == null) {
			mConsumerView = new View(NgnApplication.getContext());
			mConsumerView.setBackgroundColor(Color.DKGRAY);
		}
		return mConsumerView;
	}

	public View startVideoProducerPreview() {
		if (mProducerView == null) {
			mProducerView = new View(NgnApplication.getContext());
			mProducerView.setBackgroundColor(Color.BLUE);
		}
		return mProducerView;
	}

	public void toggleCamera() {
		mFrontFacingCamera = !mFrontFacingCamera;
	}

	public boolean isFrontFacingCamera() {
		return mFrontFacingCamera;
	}

	public boolean pushCustomBlankPacket(byte[] data, int length) {
		mBlankPacket = Arrays.copyOf(data, length);
		return true;
	}
}
