/* Stand-in for the android-websockets client (not served by any registry): the constructor,
   Listener, connect, send and disconnect that the SDK uses, handing on to Java-WebSocket. */
package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

	public interface Listener {
		void onConnect();
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
	}

	private final org.java_websocket.client.WebSocketClient mClient;

	public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		for (BasicNameValuePair header : extraHeaders) {
			headers.put(header.getName(), header.getValue());
		}
		mClient = new org.java_websocket.client.WebSocketClient(uri, headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// a connection that never opened was already reported through onError
				if (code != CloseFrame.NEVER_CONNECTED) {
					listener.onDisconnect(code, reason);
				}
			}

			@Override
			public void onError(Exception error) {
				listener.onError(error);
			}
		};
	}

	public void connect() {
		mClient.connect();
	}

	public void send(String message) {
		mClient.send(message);
	}

	public void disconnect() {
		mClient.close();
	}
}
