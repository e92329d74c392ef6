/*
 * Builds a host screen for the SDK. It starts StandInServer with the same key and secret that init
 * later receives. It then creates the data-channel NodeWeb and the OVXView, initializes the view
 * with the activity itself as listener, and stacks a Call button, an event log, the web view and
 * the OVX view vertically. Every listener callback becomes one log line through show().
 */
package com.sydalia.ovx.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalia.ovx.NodeWeb;
import com.sydalia.ovx.OVXCallListener;
import com.sydalia.ovx.OVXException;
import com.sydalia.ovx.OVXView;

import java.io.IOException;
import java.security.GeneralSecurityException;

import standin.StandInServer;

/**
 * An example host: it places the OVX view and the data channel, gives the SDK its credentials and
 * a listener, and starts a call from its button. Each callback is written in a line of its own
 * under the button. It runs against the stand-in servers (stubs/server), which it starts.
 */
public class ExampleActivity extends Activity implements OVXCallListener {
	public static final String API_KEY = "example-key";
	public static final String API_SECRET = "example-secret";

	public OVXView ovxView;
	public NodeWeb nodeWeb;
	public TextView events;
	public Button callButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Started first, with the key and secret later passed to init, so the server and the
			// view share one key and secret.
			StandInServer.start(API_KEY, API_SECRET);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("The stand-in servers did not start", e);
		}
		// Built before init, which attaches its touch listener only when
		// NodeWeb.data_connect_webview is already set.
		nodeWeb = new NodeWeb(this);
		ovxView = new OVXView(this);
		ovxView.init(this, API_KEY, API_SECRET, "alice", "Alice", "team");
		// These are plain fields read when a call starts, so setting them after init is enough.
		ovxView.appKey = "example";
		ovxView.sdk_handler_url = "http://handler.example/ovx/call.php";

		callButton = new Button(this);
		callButton.setText("Call");
		callButton.setOnClickListener(v -> {
			try {
				ovxView.call();
			} catch (OVXException e) {
				show("error " + e.getMessage());
			}
		});
		events = new TextView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(callButton);
		layout.addView(events);
		layout.addView(nodeWeb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
		// Height 0 with weight 1 gives the OVX view all the height left after the button, the log
		// and the 120-pixel web view.
		layout.addView(ovxView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	private void show(String event) {
		// Callbacks may arrive on threads other than the UI thread, so the append is posted to the
		// UI thread.
		runOnUiThread(() -> events.append(event + "\n"));
	}

	public void callStarted() { show("callStarted"); }
	public void callFailed() { show("callFailed"); }
	public void callEnded() { show("callEnded"); }
	public void callTerminated(String reason) { show("callTerminated " + reason); }
	public void ovxReceivedData(String data) { show("ovxReceivedData " + data); }
	public void recordedCallStart() { show("recordedCallStart"); }
	public void recordedCallStop(String url) { show("recordedCallStop " + url); }
	public void onNotificationEvent(String method, String message) { show("onNotificationEvent " + method + " " + message); }
	public void opxConnectionReady() { show("opxConnectionReady"); }
	public void opxConnectionFailed(String cause) { show("opxConnectionFailed " + cause); }
	public void opxConnectionClosed(int code, String cause) { show("opxConnectionClosed " + code); }
	public void opxAuthenticationFailed(String cause) { show("opxAuthenticationFailed " + cause); }
	public void opxDidReceiveMessage(String message) { show("opxDidReceiveMessage " + message); }
}
