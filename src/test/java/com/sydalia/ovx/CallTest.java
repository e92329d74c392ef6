/*
 * Runs OVXView end to end through ExampleActivity against StandInServer: each test starts a call
 * from the button or directly, then checks the screens and layers the server recorded, the view's
 * children, the engine and the lines the listener wrote. ExampleHost's helpers wait for those
 * effects. The cases cover video, voice and handler calls, a refused id, exit, failed and
 * timed-out requests, a server retry and a second call during the first.
 */
package com.sydalia.ovx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.sydalia.ovx.example.ExampleActivity;
import com.sydalia.stack.utils.NgnConfigurationEntry;
import com.sydalia.tinyWRAP.tdav_codec_id_t;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import standin.StandInServer;
import unnamed.RemoteVideoView;

public class CallTest extends ExampleHost {

	@Test
	public void videoCallStartsThroughTheApiAndShowsTheVideo() throws Exception {
		startCall();

		assertTrue(view.isCallOn());
		StandInServer.Screen screen = StandInServer.screens.get(view.screen_id);
		assertEquals("alice", screen.layers.get(view.layerId));
		assertEquals("http://videoservice.example/ovxBcast/" + view.screen_id + ".m3u8", view.broadcast_url);
		View remote = OVXView.avSession.startVideoConsumerPreview();
		// The consumer view sits in the video container, whose parent is the OVX view.
		assertSame(view, remote.getParent().getParent());
		// showVideoViews adds the RemoteVideoView last, so it is the final child.
		assertTrue(view.getChildAt(view.getChildCount() - 1) instanceof RemoteVideoView);
		assertTrue(Engine.getInstance().isStarted());
		assertEquals(1, notifications());
	}

	@Test
	public void voiceCallTakesPcmuAndShowsNoVideo() throws Exception {
		view.voiceProfile = true;
		startCall();

		assertTrue(view.isCallOn());
		assertEquals(tdav_codec_id_t.tdav_codec_id_pcmu.swigValue(), NgnConfigurationEntry.DEFAULT_MEDIA_CODECS);
		// Voice calls skip showVideoViews, and the countdown image is removed again, so no child
		// is left.
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void callThroughTheHostsHandler() throws Exception {
		view.use_sdk_handler = true;
		startCall();

		StandInServer.Screen screen = StandInServer.screens.get(view.screen_id);
		assertEquals("alice", screen.layers.get(view.layerId));
		assertEquals(screen.sessionId, view.call_id);
		assertEquals(StandInServer.SIP_SERVER, view.sip_server);
	}

	@Test
	public void handlerCallRefusedForMissingUserIdLeavesTheNextCallFree() throws Exception {
		view.use_sdk_handler = true;
		// A null user id makes encodeParam throw before callInProgress is set, so the second call
		// below still starts.
		view.init(host, ExampleActivity.API_KEY, ExampleActivity.API_SECRET, null, "Alice", "team");
		host.callButton.performClick();
		awaitEvent("error No value to encode");

		view.init(host, ExampleActivity.API_KEY, ExampleActivity.API_SECRET, "alice", "Alice", "team");
		startCall();
		assertEquals("alice", StandInServer.screens.get(view.screen_id).layers.get(view.layerId));
	}

	@Test
	public void exitCallHangsUpAndCleansUp() throws Exception {
		startCall();
		view.exitCall();
		awaitEvent("callEnded");

		assertFalse(view.isCallOn());
		assertEquals(0, view.getChildCount());
		assertEquals(0, notifications());
		await("engine stop", () -> !Engine.getInstance().isStarted());
	}

	@Test
	public void failedRequestsEndTheAttempt() throws Exception {
		// a bad signature: the server answers 401
		view.init(host, ExampleActivity.API_KEY, "not-the-secret", "alice", "Alice", "team");
		host.callButton.performClick();
		awaitEvent("callFailed");
		assertFalse(OVXView.callInProgress);
		// the listener hears the failure once, on the UI thread
		await("the request", () -> view.callRequestTask.getStatus() == AsyncTask.Status.FINISHED);
		idle();
		// Counts occurrences by splitting with limit -1, which keeps trailing empty parts:
		// "callFailed\n" splits into two parts, one occurrence.
		assertEquals(1, host.events.getText().toString().split("callFailed", -1).length - 1);

		// an errReason: no layers asked for
		host.events.setText("");
		view.init(host, ExampleActivity.API_KEY, ExampleActivity.API_SECRET, "alice", "Alice", "team");
		view.maxAttempts = 0;
		host.callButton.performClick();
		awaitEvent("callFailed");
		assertNull(view.session_id);
	}

	@Test
	public void sipAnswerWithoutALayerEndsTheAttempt() throws Exception {
		// Port 0 lets the system pick a free loopback port; the handler answers every request with
		// the same fixed text.
		HttpServer handler = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		handler.createContext("/", exchange -> {
			byte[] answer = "sip:nolayer@sip.videoservice.example:5060:active:c1:d1".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		handler.start();
		try {
			view.use_sdk_handler = true;
			view.sdk_handler_url = "http://handler.example:" + handler.getAddress().getPort() + "/";
			host.callButton.performClick();
			awaitEvent("callFailed");
			assertFalse(view.isCallOn());
		} finally {
			handler.stop(0);
		}
	}

	@Test
	public void fullServerAsksForARetryAndTheCallIsTriedAgain() throws Exception {
		int maxScreens = StandInServer.maxScreens;
		// Capping at the current count makes the next screen be refused; the cap is restored in
		// finally so the retried call can then succeed.
		StandInServer.maxScreens = StandInServer.screens.size();
		try {
			host.callButton.performClick();
			// String.valueOf turns a still-null xmlData into "null", so contains does not throw.
			await("code 7", () -> String.valueOf(ParseOVX.xmlData).contains("code='7'"));
			idle();
			assertFalse(saw("callFailed"));
			assertFalse(view.isCallOn());
		} finally {
			StandInServer.maxScreens = maxScreens;
		}
		awaitEvent("callStarted");
	}

	@Test
	public void requestTimeoutEndsTheAttemptAndItsLateAnswerIsDropped() throws Exception {
		view.call();
		Thread.currentThread().interrupt();
		// The timeout task is run directly on this thread, with its interrupt flag set, instead of
		// waiting for the timer.
		new CallRequestTimeoutTask(view).run();
		assertTrue(view.isCallRequestTimedOut);
		awaitEvent("callFailed");
		// Waits until the late answer has cleared the timed-out flag, then checks it started no
		// call.
		await("late answer", () -> !view.isCallRequestTimedOut);
		idle();
		assertFalse(view.startCallFlag);
		assertFalse(view.isCallOn());
	}

	@Test
	public void callWhileACallIsInProgressStartsNothing() throws Exception {
		startCall();
		int screens = StandInServer.screens.size();
		// Returns at once because callInProgress is still set, so no new screen appears.
		view.call();
		idle();
		assertEquals(screens, StandInServer.screens.size());
	}
}
