/*
 * Checks how the SDK handles URLs loaded in the host's data-channel WebView, Wi-Fi broadcasts
 * during a call, engine notifications across a call, and a HashList. navigate imitates the page by
 * asking the WebView's client whether to take over a node URL carrying type and data parameters;
 * the client's answer and the view's fields show what the SDK did. Broadcasts go through the host
 * and are followed by idle, so the receivers run before the assertions.
 */
package com.sydalia.ovx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.koushikdutta.async.util.HashList;

import java.net.URLEncoder;

import org.junit.Test;

public class DataChannelTest extends ExampleHost {

	/**
	 * Builds the node URL with data URL-encoded, so type chat with data "too early" gives
	 * type=chat&data=too+early, and returns whether the SDK's WebViewClient took over the load.
	 */
	private boolean navigate(String type, String data) throws Exception {
		WebViewClient client = shadowOf(host.nodeWeb).getWebViewClient();
		return client.shouldOverrideUrlLoading(host.nodeWeb, "http://service.example/node?type=" + type + "&data=" + URLEncoder.encode(data, "UTF-8"));
	}

	@Test
	public void dataChannelMessagesDuringACall() throws Exception {
		// Before a call the SDK does not take over the message, so the load goes ahead.
		assertFalse(navigate("chat", "too early"));
		startCall();

		// A JSON control message sets the token and the session id, and status pause sets
		// video_pause.
		assertTrue(navigate("control", "{\"token\":\"t1\",\"sessionId\":\"s9\",\"status\":\"pause\"}"));
		assertEquals("t1", view.token);
		assertEquals("s9", view.session_id);
		assertTrue(view.video_pause);
		// Text that is not JSON is still taken over but leaves the earlier token in place.
		assertTrue(navigate("control", "not json"));
		assertEquals("t1", view.token);
		// With voiceProfile on, a resume leaves video_pause set.
		view.voiceProfile = true;
		navigate("control", "{\"status\":\"resume\"}");
		assertTrue(view.video_pause);

		// Chat sent before chat_cond is "enable" never reaches the host's event log; chat and
		// presence sent after it do.
		navigate("chat", "hidden");
		view.chat_cond = "enable";
		navigate("chat", "shown");
		navigate("presence", "here");
		idle();
		assertFalse(saw("hidden"));
		assertTrue(saw("type=chat&data=shown"));
		assertTrue(saw("type=presence&data=here"));
	}

	@Test
	public void touchesOnTheDataChannelStayWithIt() {
		long now = SystemClock.uptimeMillis();
		// A down event on the WebView must stop its parent from intercepting touches, so the
		// gesture stays with the page.
		host.nodeWeb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(shadowOf((ViewGroup) host.nodeWeb.getParent()).getDisallowInterceptTouchEvent());
	}

	private void broadcast(String action) {
		host.sendBroadcast(new Intent(action));
		idle();
	}

	@Test
	public void wifiChangeDuringACallEndsIt() throws Exception {
		startCall();
		// Three network-state changes and a supplicant change leave the call on. The next
		// network-state change ends it with the bad-network event and loads about:blank into the
		// WebView.
		for (int i = 0; i < 3; i++) {
			broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		}
		broadcast(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		assertTrue(view.isCallOn());

		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertFalse(view.isCallOn());
		awaitEvent("callTerminated Call Session Terminated Due To Bad Network Conditions");
		assertEquals("about:blank", shadowOf(host.nodeWeb).getLastLoadedUrl());
	}

	@Test
	public void wifiStateChangeEndsOnlyACallInProgress() throws Exception {
		// Wi-Fi state changes are ignored while no call is on; a single one during a call ends it.
		for (int i = 0; i < 4; i++) {
			broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
		}
		assertFalse(saw("callTerminated"));
		startCall();
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
		awaitEvent("callTerminated");
		assertFalse(view.isCallOn());
	}

	@Test
	public void engineNotificationsFollowTheSessions() throws Exception {
		startCall();
		Engine engine = (Engine) Engine.getInstance();
		int icon = android.R.drawable.stat_notify_chat;
		// With the call on and four notifications posted, the manager holds five. Cancelling chat
		// and the call notification leaves three, so refreshing share adds none.
		engine.showAppNotif(icon, "app");
		engine.showSMSNotif(icon, "sms");
		engine.showContentShareNotif(icon, "share");
		engine.showContentChatNotif(icon, "chat");
		assertEquals(5, notifications());
		engine.cancelChatNotif();
		engine.refreshContentShareNotif(icon);
		engine.cancelAVCallNotif();
		assertEquals(3, notifications());

		// Ending the call removes one more. Once the engine has stopped, neither the chat nor the
		// call notification is posted.
		view.exitCall();
		assertEquals(2, notifications());
		await("engine stop", () -> !engine.isStarted());
		engine.showContentChatNotif(icon, "chat");
		engine.refreshAVCallNotif(icon);
		assertEquals(2, notifications());
	}

	@Test
	public void hashListKeepsValuesPerKey() {
		// Every value added under a key is kept, so two adds under "a" give a list of two.
		HashList<String> list = new HashList<String>();
		assertFalse(list.contains("a"));
		list.add("a", "1");
		list.add("a", "2");
		assertTrue(list.contains("a"));
		assertEquals(2, list.get("a").size());
	}
}
