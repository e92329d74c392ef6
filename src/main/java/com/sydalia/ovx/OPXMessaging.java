/*
 * Keeps one shared WebSocket connection for OPX messaging. connect replaces it, send writes
 * through it or shows a warning dialog when there is none, and disconnect closes it and clears it.
 * register_opx builds a JSON registration message and sends it through send.
 */
package com.sydalia.ovx;

import org.json.JSONException;
import org.json.JSONObject;

public class OPXMessaging {
	
	private static WebSocketConnection connection;

	static void connect(OVXView view) {
		// A second call replaces the stored connection without disconnecting the earlier one here.
		connection = new WebSocketConnection(view);
		connection.connect();
	}

	static void send(String data) {
		if(OPXMessaging.connection != null) {
			OPXMessaging.connection.sendData(data);
		} else {
			CharSequence [] messages = {"Please Connect to OPX ."};
			OVXView.ovx_instance.showDialog("Warning", messages);
		}
	}

	static void disconnect() {
		if(OPXMessaging.connection != null) {
			OPXMessaging.connection.disconnect();
			// Clearing the field makes later send calls show the warning instead of writing.
			OPXMessaging.connection = null;
		}
	}

	/**
	 * id and identity are both appKey followed by ":" and the phone number. The name fields fall
	 * back to the OVX user name when null. On JSONException, whatever fields were added before it
	 * are still sent.
	 */
	public static void register_opx(OVXView instance, String phone) {
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", 			instance.appKey+":"+phone);
			jsonObject.put("identity", 		instance.appKey+":"+phone);
			jsonObject.put("apikey", 		instance.getApiKey());
			jsonObject.put("msgtype", 		"REGISTER");
			jsonObject.put("contexid", 		"mainpage");
			jsonObject.put("firstname", 	instance.fName == null ? instance.getOvxUserName() : instance.fName);
			jsonObject.put("lastname", 		instance.lName == null ? instance.getOvxUserName() : instance.lName);
			jsonObject.put("members", 		"me");
			jsonObject.put("picture", 		instance.pic_url == null ? "http://service.example/img/person-default.jpg" : instance.pic_url);
			jsonObject.put("status", 		"Activity Status");
			jsonObject.put("state", 		"idle");
			jsonObject.put("deviceid", 		instance.getOvxUserId());
			jsonObject.put("devicetype", 	"mobile");
			jsonObject.put("key", 			instance.getApiKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String message = jsonObject.toString();
		send(message);
	}
}
