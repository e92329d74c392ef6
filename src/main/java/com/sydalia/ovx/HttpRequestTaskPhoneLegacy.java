/*
 * Runs one step of a call setup against a screen-service HTTP API on a background thread, choosing
 * the request from the static OVXView.http_action, then acts on the reply on the UI thread.
 * doInBackground builds and sends a signed XML POST (switch_layer, create_screen, add_layer), a
 * form POST (switch through the SDK handler) or a GET (start_call), and processResponse turns the
 * reply into a body string or null. onPostExecute reads http_action again, so it must stay
 * unchanged while a task runs. A create_screen reply starts a new add_layer task, SIP details in a
 * reply lead to placeSipCall, and a null result resets state and exits the call.
 */
package com.sydalia.ovx;

import android.os.AsyncTask;
import android.os.Build;

import com.sydalia.stack.OVXLog;
import com.sydalia.stack.media.NgnMediaType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The earlier request task, kept beside HttpRequestTaskPhone, which is the one the SDK runs.
 */
public class HttpRequestTaskPhoneLegacy extends AsyncTask<String, String, String> {
	/**
	 * Set only in the start_call branch, from uri[1].
	 */
	public String username;
	/**
	 * Holds the form POST built in the SDK-handler switch branch; only that branch assigns it.
	 */
	private HttpPost switchPost;

	/**
	 * Host used for every signed ocScreen URL built below.
	 */
	private String apiHost = "gateway.example";

	/**
	 * The meaning of uri depends on the action: for the signed switch, uri[0] is the new layer id;
	 * for the SDK switch, the base URL and buddy; for start_call, the URL and username; for
	 * add_layer, the session id, screen id and XML body, plus the client id in uri[3] for
	 * dial-out. An unknown action sends nothing and yields null.
	 */
	@Override
	protected String doInBackground(String... uri) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try {
			
			// A null http_action throws here, and the outer catch turns that into a null result.
			if (OVXView.http_action.equals("switch_layer")) {
				if (OVXView.ovx_instance.use_sdk_handler == false) {

					String apiKeytoUse = OVXView.ovx_instance.getApiKey();
					// The signature is computed over this complete unsigned URL, query included,
					// so it must be appended last and no parameter may change after signing.
					String requestURLWithoutSignature = "https://" + apiHost
							+ "/v1/ocScreen/screen.layer.switch?api_key="
							+ apiKeytoUse + "&clientId="
							+ OVXView.ovx_instance.getOvxUserId()
							+ "&sessionId=" + OVXView.ovx_instance.session_id
							+ "&screenId=" + OVXView.ovx_instance.screen_id;

					// After encoding, any encoded line feed is removed: a signature "ab\n" becomes
					// "ab%0A" and is sent as "ab".
					String sign = "&signature="
							+ URLEncoder.encode(
									OVXView.ovx_instance
											.getAuthSignature(requestURLWithoutSignature),
									"ISO-8859-1").replaceAll("%0A", "");

					final String requestURL = requestURLWithoutSignature + sign;
					HttpPost post = new HttpPost(requestURL);

					try {
						// The outer switch element names the layer held in ovx_instance.layerId,
						// and the inner new element names the target layer from uri[0].
						String postParams = "<ovxRequest><switch  layerId='"
								+ OVXView.ovx_instance.layerId + "'><new layerId='"
								+ uri[0] + "' /></switch></ovxRequest>";

						post.setHeader("Content-type", "application/xml");
						// getBytes uses the platform default charset.
						post.setEntity(new ByteArrayEntity(postParams.getBytes()));

						// A failed execute leaves response null, and the empty catches below let
						// it fall through to processResponse, which returns null.
						response = httpclient.execute(post);

						OVXLog.d("INDUS", 
								"Switch layer request sent with get params:apikey:"
										+ "****" + "---screenid:"
										+ OVXView.ovx_instance.screen_id
										+ "-- session id:"
										+ OVXView.ovx_instance.session_id
										+ " --- and post xml entity:"
										+ postParams);
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					}
				} else {
					String screenid = OVXView.ovx_instance.screen_id;
					// The same values go both in the query string and in the form body. Only fid
					// and groupid are URL-encoded in the query, and the query carries
					// getOvxGroupId as groupid while the form carries call_id.
					switchPost = new HttpPost(uri[0] + "?buddy=" + uri[1]
							+ "&apikey=" + OVXView.ovx_instance.getApiKey()
							+ "&action=switch&fid="
							+ URLEncoder.encode(OVXView.ovx_instance.getOvxUserId())
							+ "&access_token=" + OVXView.ovx_instance.getApiKey()
							+ "&groupid="
							+ URLEncoder.encode(OVXView.ovx_instance.getOvxGroupId())
							+ "&screenid=" + screenid);
					OVXLog.d("INDUS","URI:::::" + uri[0] + "?buddy=" + uri[1]
							+ "&apikey=" + "****"
							+ "&action=switch&fid="
							+ OVXView.ovx_instance.getOvxUserId()
							+ "&access_token=" + "****"
							+ "&groupid="
							+ URLEncoder.encode(OVXView.ovx_instance.call_id)
							+ "&screenid=" + screenid);
					// The capacity of 2 is only a hint; seven pairs are added.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("apikey",
							OVXView.ovx_instance.getApiKey()));
					nameValuePairs.add(new BasicNameValuePair("action", "switch"));
					nameValuePairs.add(new BasicNameValuePair("fid",
							OVXView.ovx_instance.getOvxUserId()));
					nameValuePairs.add(new BasicNameValuePair("buddy", uri[1]));
					nameValuePairs.add(new BasicNameValuePair("access_token",
							OVXView.ovx_instance.getApiKey()));
					nameValuePairs.add(new BasicNameValuePair("groupid",
							OVXView.ovx_instance.call_id));
					nameValuePairs
							.add(new BasicNameValuePair("screenid", screenid));

					// The form body is encoded as UTF-8.
					switchPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					response = httpclient.execute(switchPost);

					OVXLog.d("INDUS", 
							"Switch layer request sent with post params:apikey:"
									+ "****"
									+ "--action:switch --fid:"
									+ URLEncoder.encode(OVXView.ovx_instance.getOvxUserId())
									+ " ---buddy:" + uri[1]
									+ " --access_token:"
									+ "****"
									+ " ---groupid:"
									+ URLEncoder.encode(OVXView.ovx_instance.getOvxGroupId())
									+ " ---screenid:"
									+ OVXView.ovx_instance.screen_id);
				}

			} else if (OVXView.http_action.equals("start_call")) {

				// The GET reply is expected to be a colon-separated sip line that onPostExecute
				// parses.
				username = uri[1];
				OVXLog.d("INDUS", "URI:::::" + uri[0]);
				HttpGet request = new HttpGet(uri[0]);
				response = httpclient.execute(request);

			}

			else if (OVXView.http_action.equals("create_screen")) {
				String apiKeytoUse = OVXView.ovx_instance.getApiKey();
				// With voiceProfile set, the fixed key literal replaces the instance key in both
				// the URL and the signed text.
				if (OVXView.ovx_instance.voiceProfile) {
					apiKeytoUse = "YOUR_VOICE_API_KEY";
				}

				String requestURLWithoutSignature = "https://"
						+ apiHost
						+ "/v1/ocScreen/session.create?api_key="
						+ apiKeytoUse
						+ "&clientId="
						+ OVXView.ovx_instance.getOvxUserId()
						+ "&usrGrpName="
						+ OVXView.ovx_instance.getOvxGroupId();

				String sign = "&signature="
						+ URLEncoder
								.encode(OVXView.ovx_instance
										.getAuthSignature(requestURLWithoutSignature),
										"ISO-8859-1").replaceAll("%0A", "");

				final String requestURL = requestURLWithoutSignature + sign;
				HttpPost post = new HttpPost(requestURL);

				OVXLog.d("INDUS", "---- voice profile"
						+ OVXView.ovx_instance.voiceProfile
						+ "  create_screen url request:" + requestURL);
				try {

					// deviceInfo takes the form "Android Mobile:720:1280:" followed by
					// Build.MODEL, with "Tablet" replacing "Mobile" when isLargeScreen is true.
					String postParams = "<ovxRequest><createScreen><screenParameters><maxLayers>6</maxLayers><autoLayout>0</autoLayout><resolution>VGA</resolution><quality>DYNAMIC</quality><themeId>1</themeId></screenParameters><requireBroadcast><broadcast layerId='0'/></requireBroadcast><notificationUrl>http://media.example/notification/handleNotification.php</notificationUrl><clientParameters><version>"
							+ "1.6.4"
							+ "</version>"
							+ "<type>native-android</type>"
							+ "<deviceInfo>Android "
							+ (OVXView.isLargeScreen() ? "Tablet" : "Mobile")
							+ ":"
							+ OVXView.ovx_instance.getScreenWidth()
							+ ":"
							+ OVXView.ovx_instance.getScreenHeight()
							+ ":"
							+ android.os.Build.MODEL
							+ "</deviceInfo>"
							+ "</clientParameters></createScreen></ovxRequest>";
					post.setHeader("Content-type", "application/xml");
					post.setEntity(new ByteArrayEntity(postParams.getBytes()));
					response = httpclient.execute(post);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}

			} else if (OVXView.http_action.equals("add_layer")) {
				OVXLog.d("INDUS", "sending add layer request");
				String sessionId = uri[0];
				String screenId = uri[1];
				String postParams = uri[2];

				String clientId;
				// Dial-out reads uri[3]. The chained call from create_screen passes only three
				// values and sets dial-in, so it never reaches that index.
				if (OVXView.ovx_instance.callMode.equals("dial-out")) {
					clientId = uri[3];
				} else {
					clientId = OVXView.ovx_instance.getOvxUserId();
					if (OVXView.ovx_instance.voiceProfile == false) {
						// In dial-in, unless voiceProfile is set, the worker waits six seconds
						// before adding the layer. An interruption lands in the outer catch and
						// yields null.
						Thread.currentThread().sleep(6000);
						OVXLog.d("INDUS", "Sleeping for 6 seconds");
					}
				}

				String apiKeytoUse = OVXView.ovx_instance.getApiKey();
				if (OVXView.ovx_instance.voiceProfile) {
					apiKeytoUse = "YOUR_VOICE_API_KEY";
				}

				String requestURLWithoutSignature = "https://"
						+ apiHost
						+ "/v1/ocScreen/screen.layer.add?api_key="
						+ apiKeytoUse
						+ "&clientId="
						+ clientId
						+ "&sessionId="
						+ sessionId
						+ "&screenId="
						+ screenId;

				String sign = "&signature="
						+ URLEncoder
								.encode(OVXView.ovx_instance
										.getAuthSignature(requestURLWithoutSignature),
										"ISO-8859-1").replaceAll("%0A", "");

				final String requestURL = requestURLWithoutSignature + sign;
				OVXLog.d("INDUS", "add layer url :" + requestURL
						+ " raw data:" + postParams);
				HttpPost post = new HttpPost(requestURL);
				OVXLog.d("INDUS", "add layer url httpost object :" + post);

				try {
					post.setHeader("Content-type", "application/xml");
					post.setEntity(new ByteArrayEntity(postParams.getBytes()));
					// A fresh DefaultHttpClient replaces the one created at the top of the method.
					httpclient = new DefaultHttpClient();
					response = httpclient.execute(post);
					OVXLog.d("INDUS", "In add layer ovx response object:"
							+ response);
				} catch (ClientProtocolException e) {
					OVXLog.d("INDUS", "In add layer ovx response object exception ClientProtocolException");
					e.printStackTrace();
				} catch (IOException e) {
					OVXLog.d("INDUS", "In add layer ovx response object exception IO");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Other failures land here, such as index errors or interruption. response keeps any
			// value already set, so an exception thrown by a log line after execute still lets the
			// reply be processed.
			OVXLog.d("INDUS", "In Main ovx response object exception");
			e.printStackTrace();
		}
		return processResponse(response);
	}

	/**
	 * Null yields null. A non-200 status closes the body stream and throws an IOException with the
	 * reason phrase, which the catch below turns into null; for example, 404 Not Found yields
	 * null. A 200 reply yields its whole body.
	 */
	public String processResponse(HttpResponse response) {

		if (response == null) {
			OVXLog.d("INDUS", "HttpResponse response object is null");
			return null;
		} else {
			StatusLine status = null;
			try {
				status = response.getStatusLine();
				final int statusCode = status.getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					OVXLog.d("INDUS", "Closing connection");
					response.getEntity().getContent().close();
					throw new IOException(status.getReasonPhrase());
				} else {

					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// The bytes are decoded with the platform default charset.
					final String responseString = out.toString();
					OVXLog.d("INDUS","******HttpResponse: " + responseString);
					return responseString;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				OVXLog.e("INDUS", "Exception:" + e.getMessage());
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				OVXLog.e("INDUS", "Exception:" + e.getMessage());
				return null;
			}
		}
	}

	// Escapes text placed inside an XML element body.
	private static String escapeXml(String value) {
		// Null passes through, and concatenating it into XML inserts the text "null". The
		// ampersand is replaced first so later entities are not escaped again: "<" becomes "&lt;",
		// not "&amp;lt;".
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Runs on the UI thread. A null result is handled first, then a pending timeout, then the
	 * reply is dispatched by http_action.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		OVXLog.d("INDUS", "onPostExecute:" + result);

		if (result == null) {
			OVXView.ovx_instance.resetState();
			OVXView.ovx_instance.exitCall();
			return;
		}

		// -------------- timeout --------------
		if (OVXView.ovx_instance.isCallRequestTimedOut) {
			// The timed-out reply is dropped, and the flag is cleared so the next reply is
			// handled.
			OVXView.ovx_instance.isCallRequestTimedOut = false;
			return;
		}
		// -------------- timeout end --------------

		if (OVXView.http_action.equals("switch_layer")) {
			OVXLog.d("INDUS", "Response on switch layer request = " + result);
			OVXView.ovx_instance.isSwitchLayer = false;
			return;

		} else if (OVXView.http_action.equals("start_call")) {
			OVXLog.d("INDUS", "Response = " + result + "USERNAME on post execute :"
					+ OVXView.ovx_instance.getOvxUserId());

			if (result != null && result.trim().startsWith("sip")) {
				// --------- process the sip info ---------------
				try {
					// For "sip:123_abc_5@srv:5060:1:c9:dg", st1 yields "sip", "123_abc_5@srv",
					// "5060", then three more fields. st2 splits the second token into "123_abc_5"
					// and "srv", giving screen_id "123", layerId "5" and port 5060.
					StringTokenizer st1 = new StringTokenizer(result, ":");
					String sipuserid = st1.nextToken();
					StringTokenizer st2 = new StringTokenizer(st1.nextToken(),
							"@");

					String otherPartyId = st2.nextToken();
					if (otherPartyId == null || otherPartyId.length() == 0) {
						OVXView.ovx_instance.resetState();
						OVXView.ovx_instance.exitCall();
						return;
					}

					String[] ovxgroup = otherPartyId.split("_");

					// An id with fewer than two underscore-separated parts ends the call.
					if (ovxgroup.length == 0 || ovxgroup.length == 1) {
						OVXView.ovx_instance.resetState();
						OVXView.ovx_instance.exitCall();
						return;
					}

					OVXView.ovx_instance.screen_id = ovxgroup[0];
					String layer = ovxgroup[ovxgroup.length - 1];
					OVXLog.d("INDUS", "layerId::::" + layer);
					OVXView.ovx_instance.layerId = layer;

					String sip_server = st2.nextToken();
					String sip_server_port = st1.nextToken();

					OVXView.ovx_instance.sip_server = sip_server;
					OVXView.ovx_instance.sip_server_port = sip_server_port;

					// These fields are read but not used. A reply with fewer than six colon fields
					// throws here, before any call is placed, and the catch ends the call.
					String calledStatus = st1.nextToken();
					String callId = st1.nextToken();
					String digest = st1.nextToken();
					// Both branches place an audio-video call at the parsed server and port. A
					// non-numeric port throws and ends the call.
					if (OVXView.ovx_instance.voiceProfile == false) {
						OVXView.ovx_instance.placeSipCall(sip_server,
								Integer.parseInt(sip_server_port),
								OVXView.ovx_instance.getOvxUserId(), otherPartyId,
								NgnMediaType.AudioVideo);
					} else {
						// if for voice profile
						OVXView.ovx_instance.placeSipCall(sip_server,
								Integer.parseInt(sip_server_port),
								OVXView.ovx_instance.getOvxUserId(), otherPartyId,
								NgnMediaType.AudioVideo);
					}
				} catch (Exception e) {
					OVXView.ovx_instance.resetState();
					OVXView.ovx_instance.exitCall();
					OVXLog.e("INDUS", "start call Exception:" + e.getMessage());
					e.printStackTrace();
					return;
				}

				// ----------- end processing sip info -------------

			} else {
				OVXView.ovx_instance.resetState();
				OVXView.ovx_instance.exitCall();
				return;
			}

		} else if (OVXView.http_action.equals("create_screen")) {
			try {
				OVXLog.d("INDUS", "Create Screen Response = " + result);
				// ParseOVX holds the XML statically, so it must be set before each getValue below.
				ParseOVX.setXMLData(result);
				String sessionId1 = ParseOVX.getValue("sessionId");
				String screenId1 = ParseOVX.getValue("screenId");
				String errcode = ParseOVX.getValue("errReason");
				String broadcastUrl = ParseOVX.getValue("broadcastUrl");
				String timer = ParseOVX.getValue("retryTimerVal");

				int r;
				// Without retryTimerVal the retry delay defaults to 2000. A non-numeric value
				// throws and ends the call.
				if (timer != null)
					r = Integer.parseInt(timer);
				else
					r = 2000;

				// Code 7 schedules another attempt after r and skips the error check. For example,
				// retryTimerVal 5000 gives scheduleCall(5000).
				if (ParseOVX.getRootAttribute("code") == 7) {// server asks for a retry
					OVXLog.d("INDUS", "error code 7");
					OVXView.ovx_instance.scheduleCall(r);
					OVXView.ovx_instance.startCallFlag = false;
					return;
				}

				// The broadcast URL is stored before the error check, so it is set even when the
				// call then ends.
				OVXView.ovx_instance.setBroadcastUrl(broadcastUrl);
				if (errcode != null && errcode.trim().equals("") == false) {
					OVXView.ovx_instance.resetState();
					OVXView.ovx_instance.exitCall();
					OVXLog.e("INDUS", "create screen ERROR REASON:"
							+ errcode);
					return;
				}

				OVXView.ovx_instance.screen_id = screenId1;
				OVXView.ovx_instance.session_id = sessionId1;

				// ------------ add layer --------------
				String postParams = "<ovxRequest><add layerType='SIP IN'><src location='sip:user-android@media.example'/></add>"
						+ "<clientName>"
						+ escapeXml(OVXView.ovx_instance.getOvxUserName())
						+ "</clientName>" + "<location></location>"
						+ "</ovxRequest>";

				// http_action must change before execute so that the new task takes the add_layer
				// branch in both of its phases. Dial-in avoids uri[3] and enables the six-second
				// wait.
				OVXView.http_action = "add_layer";
				OVXView.ovx_instance.callMode = "dial-in";
				HttpRequestTaskPhoneLegacy addLayerTask = new HttpRequestTaskPhoneLegacy();
				addLayerTask.execute(sessionId1, screenId1, postParams);
				// ------------ end add layer -----------
				return;
			} catch (Exception e) {
				OVXView.ovx_instance.resetState();
				OVXView.ovx_instance.exitCall();
				OVXLog.e("INDUS", "create screen:" + e);
				return;
			}

		} else if (OVXView.http_action.equals("add_layer")) {
			try {
				OVXLog.d("INDUS", "Add Layer Response = " + result);
				// Dial-out replies are only logged.
				if (OVXView.ovx_instance.callMode.equals("dial-out"))
					return;
				// ------- process add layer response ---------
				ParseOVX.setXMLData(result);
				// Unlike start_call, the layerUrl here has no leading scheme. "123_abc_5@srv:5060"
				// gives "123_abc_5" and "srv" from st1 and port "5060" from st2. A leading "sip:"
				// would yield the id "sip", which has one part and ends the call.
				String layerurl = ParseOVX.getValue("layerUrl");
				StringTokenizer st2 = new StringTokenizer(layerurl, ":");
				StringTokenizer st1 = new StringTokenizer(st2.nextToken(), "@");
				String otherPartyId = st1.nextToken();
				if (otherPartyId == null || otherPartyId.length() == 0) {
					OVXView.ovx_instance.resetState();
					OVXView.ovx_instance.exitCall();
					return;
				}

				String[] ovxgroup = otherPartyId.split("_");

				if (ovxgroup.length == 0 || ovxgroup.length == 1) {
					OVXView.ovx_instance.resetState();
					OVXView.ovx_instance.exitCall();
					return;
				}

				OVXView.ovx_instance.screen_id = ovxgroup[0];
				String layer = ovxgroup[ovxgroup.length - 1];
				OVXLog.d("INDUS", "layerId::::" + layer);
				OVXView.ovx_instance.layerId = layer;
				String sip_server = st1.nextToken();
				String sip_server_port = st2.nextToken();

				OVXView.ovx_instance.sip_server = sip_server;
				OVXView.ovx_instance.sip_server_port = sip_server_port;
				OVXView.ovx_instance.placeSipCall(sip_server,
						Integer.parseInt(sip_server_port),
						OVXView.ovx_instance.getOvxUserId(), otherPartyId,
						NgnMediaType.AudioVideo);
				// ------- end process add layer response ---------

				return;
			} catch (Exception e) {

				OVXView.ovx_instance.resetState();
				OVXView.ovx_instance.exitCall();
				OVXLog.e("INDUS", "add layer:" + e);
				return;
			}
		}
	}

}
