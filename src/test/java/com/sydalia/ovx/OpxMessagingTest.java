/*
 * Tests the SDK's OPX messaging: login by code, connecting and registering, message exchange with
 * a second client, and failures. peer opens another WebSocket client to the domain named by the
 * OPX lookup URL, registers it, and queues every text message it gets in peerMessages.
 * nextPeerMessage reads that queue with a timeout. The SDK's side is followed through the host's
 * event log and its alert dialogs.
 */
package com.sydalia.ovx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

public class OpxMessagingTest extends ExampleHost {

	/**
	 * Filled on the WebSocket client's thread and read on the test thread, which is why a blocking
	 * queue is used; messages keep their arrival order.
	 */
	private final BlockingQueue<String> peerMessages = new LinkedBlockingQueue<String>();

	/** A second OPX client, registered under the given id. */
	private WebSocketClient peer(String id) throws Exception {
		String domain = new String(new URL("https://api.example/opx/getOPXDomain.php").openStream().readAllBytes());
		CountDownLatch open = new CountDownLatch(1);
		WebSocketClient peer = new WebSocketClient(URI.create("wss://" + domain + "/msgpipe"), new WebSocketClient.Listener() {
			public void onConnect() { open.countDown(); }
			public void onMessage(String message) { peerMessages.add(message); }
			public void onMessage(byte[] data) { }
			public void onDisconnect(int code, String reason) { }
			public void onError(Exception error) { }
		}, Collections.emptyList());
		peer.connect();
		// Waits up to 5 s for onConnect before sending the registration.
		open.await(5, TimeUnit.SECONDS);
		peer.send(new JSONObject().put("id", id).put("msgtype", "REGISTER").toString());
		// The server's first reply must mention REGISTER.
		assertTrue(nextPeerMessage().contains("REGISTER"));
		return peer;
	}

	private String nextPeerMessage() throws InterruptedException {
		// poll gives null after 5 s with nothing queued, and String.valueOf turns that into
		// "null", so a missing message fails the contains checks instead of throwing.
		return String.valueOf(peerMessages.poll(5, TimeUnit.SECONDS));
	}

	private static String message(String from, String to, String type, String text) throws Exception {
		return new JSONObject().put("fromid", from).put("toid", to).put("msgtype", type).put("message", text).toString();
	}

	/**
	 * Starts login, waits for the code dialog, and types either the given code or, when it is
	 * null, the code the server recorded as sent to the user. Then it confirms.
	 */
	private AlertDialog enterLoginCode(String user, String code) throws Exception {
		view.loginOPX(user);
		await("code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code == null ? StandInServer.sentCodes.get(user) : code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void loginWithTheCodeSentConnectsAndRegisters() throws Exception {
		enterLoginCode("15551234", null);
		// A correct code stores the user as Authentication_Id, and the connection then becomes
		// ready and registered.
		assertEquals("15551234", OVXView.preferences.getString("Authentication_Id", null));
		awaitEvent("opxConnectionReady");
		assertTrue(view.opx_registered);
	}

	@Test
	public void wrongCodeConnectsNothingAndSendingNeedsAConnection() throws Exception {
		// Code "0" fails authentication, shows "Wrong code." and stores no user id.
		enterLoginCode("15551234", "0");
		awaitEvent("opxAuthenticationFailed");
		assertEquals("Wrong code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		assertNull(OVXView.preferences.getString("Authentication_Id", null));

		// With no connection, sending is refused with a dialog asking the user to connect.
		view.sendOPXMessage(message("example:alice", "example:bob", "MSG_REQUEST", "hi"));
		assertEquals("Please Connect to OPX .", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
	}

	@Test
	public void messagesBetweenTwoClients() throws Exception {
		// Storing alice as Authentication_Id gives connectOPX the id it connects with.
		OVXView.preferences.edit().putString("Authentication_Id", "alice").commit();
		view.connectOPX();
		awaitEvent("opxConnectionReady");
		WebSocketClient bob = peer("example:bob");

		// bob asks alice: her listener hears it and the SDK answers by itself
		bob.send(message("example:bob", "example:alice", "MSG_REQUEST", "ping"));
		awaitEvent("ping");
		// The SDK's reply reaches bob as MSG_RESPONSE carrying the same text.
		String answer = nextPeerMessage();
		assertTrue(answer.contains("MSG_RESPONSE") && answer.contains("ping"));

		// alice asks bob, and his answer reaches her listener
		view.sendOPXMessage(message("example:alice", "example:bob", "MSG_REQUEST", "hello"));
		String request = nextPeerMessage();
		assertTrue(request.contains("hello"));
		// Bob answers by sending the request back with its msgtype changed to MSG_RESPONSE.
		bob.send(request.replace("MSG_REQUEST", "MSG_RESPONSE"));
		await("answer", () -> saw("MSG_RESPONSE") && saw("hello"));

		// the server's own messages reach it too
		view.sendOPXMessage(message("example:alice", "example:nobody", "MSG_REQUEST", "anyone?"));
		// A message to an unregistered id draws a server message, which reaches alice's listener
		// as "Unknown client example:nobody".
		awaitEvent("Unknown client example:nobody");
		bob.disconnect();
	}

	@Test
	public void disconnectAndNoServer() throws Exception {
		view.connectOPX();
		awaitEvent("opxConnectionReady");
		// A requested disconnect closes with code 1000 and clears opx_registered.
		view.disconnectOPX();
		awaitEvent("opxConnectionClosed 1000");
		assertFalse(view.opx_registered);

		// With the OPX server marked unavailable, connecting fails; the finally block restores it
		// so later tests can connect.
		StandInServer.opxAvailable = false;
		try {
			view.connectOPX();
			awaitEvent("opxConnectionFailed");
		} finally {
			StandInServer.opxAvailable = true;
		}
	}
}
