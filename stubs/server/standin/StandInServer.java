/* Stand-in for the servers the SDK talks to (not available here): the OVX API, the recorder, a host's
   call handler, the OPX domain service and the OPX message pipe, as one small program on this
   machine. It keeps sessions, screens, layers, recordings, the login codes it was asked to send and
   the registered OPX clients, and answers from them. The SDK's host names reach it through
   stubs/hosts: the API, the OPX domain service and the message pipe (on a free port that
   getOPXDomain.php gives) over TLS with the certificate in javax.net.ssl.keyStore, the recorder and
   the host's handler over HTTP on port 80. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class StandInServer {
	public static final String SIP_SERVER = "sip.videoservice.example";
	public static final int SIP_PORT = 5060;
	static final int RETRY_MILLIS = 500;

	/** Screens free at once; session.create answers code 7 past it. */
	public static volatile int maxScreens = 1000;
	public static final Map<String, Screen> screens = new ConcurrentHashMap<String, Screen>();
	/** When false, getOPXDomain.php answers that OPX is down. */
	public static volatile boolean opxAvailable = true;
	/** The last login code sent to each user. */
	public static final Map<String, String> sentCodes = new ConcurrentHashMap<String, String>();

	private static final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
	private static final Map<String, Screen> groupScreens = new ConcurrentHashMap<String, Screen>();
	private static final AtomicInteger ids = new AtomicInteger(100);
	private static HttpServer http;
	private static Pipe pipe;

	public static final class Screen {
		public final String id;
		public final String sessionId;
		final int maxLayers;
		/** Layer id to the client in it; layer 0 is the broadcast. */
		public final Map<String, String> layers = new ConcurrentHashMap<String, String>();
		public volatile String activeLayer = "0";
		public volatile String layout;
		public volatile String recording;
		private int nextLayer = 1;

		Screen(int maxLayers) {
			this.id = String.valueOf(ids.incrementAndGet());
			this.sessionId = "s" + ids.incrementAndGet();
			this.maxLayers = maxLayers;
			layers.put("0", "broadcast");
		}

		synchronized String addLayer(String clientId) {
			if (layers.size() > maxLayers) {
				return null;
			}
			String layer = String.valueOf(nextLayer++);
			layers.put(layer, clientId);
			return layer;
		}
	}

	/** Starts the server once, and lets the given API key sign requests with the given secret. */
	public static synchronized void start(String apiKey, String apiSecret) throws IOException, GeneralSecurityException {
		secrets.put(apiKey, apiSecret);
		if (http != null) {
			return;
		}
		// the default context takes its key from javax.net.ssl.keyStore
		SSLContext tls = SSLContext.getDefault();
		pipe = new Pipe();
		pipe.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
		pipe.start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", StandInServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		try {
			pipe.started.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			answer = answer(exchange);
		} catch (HttpError e) {
			status = e.status;
			answer = e.getMessage();
		} catch (Exception e) {
			status = 400;
			answer = "Bad request: " + e;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String answer(HttpExchange exchange) throws Exception {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		Map<String, String> query = form(rawQuery);
		String body = read(exchange.getRequestBody());
		if (host.startsWith("handler.example")) {
			return exchange.getRequestMethod().equals("GET") ? startCall(query) : switchLayer(form(body));
		}
		if (path.equals("/ovxBcast/record.php")) {
			return record(query);
		}
		if (!(exchange instanceof HttpsExchange)) {
			throw new HttpError(403, "The API answers over HTTPS only");
		}
		if (path.equals("/opx/getOPXDomain.php")) {
			if (!opxAvailable) {
				throw new HttpError(503, "OPX is down");
			}
			return host.split(":")[0] + ":" + pipe.getPort();
		}
		checkSignature(host, path, rawQuery, query);
		if (path.startsWith("/v1/ovxService/service.")) {
			Document request = xml(body);
			sentCodes.put(URLDecoder.decode(text(request, "to"), "UTF-8"), text(request, "content"));
			return "<ovxResponse code='0'/>";
		}
		if (path.equals("/v1/ocScreen/session.create")) {
			return createSession(xml(body));
		}
		Screen screen = screens.get(String.valueOf(query.get("screenId")));
		if (screen == null || !screen.sessionId.equals(query.get("sessionId"))) {
			return error(1, "Unknown screen");
		}
		switch (path) {
			case "/v1/ocScreen/screen.layer.add":
				return addLayer(screen, query.get("clientId"), xml(body));
			case "/v1/ocScreen/screen.layer.switch": {
				Document request = xml(body);
				return switchTo(screen, attribute(request, "switch", "layerId"), attribute(request, "new", "layerId"));
			}
			case "/v1/ocScreen/screen.layout": {
				Document request = xml(body);
				screen.layout = attribute(request, "layout", "template") + ":" + text(request, "newLayout");
				return "<ovxResponse code='0'><layout>" + screen.layout + "</layout></ovxResponse>";
			}
			case "/v1/ocScreen/screen.layer.delete": {
				String layer = query.get("layer");
				if ("0".equals(layer) || screen.layers.remove(layer) == null) {
					return error(1, "Unknown layer");
				}
				return "<ovxResponse code='0'><layerId>" + layer + "</layerId></ovxResponse>";
			}
			default:
				throw new HttpError(404, "Unknown method " + path);
		}
	}

	private static void checkSignature(String host, String path, String rawQuery, Map<String, String> query) throws Exception {
		String secret = secrets.get(String.valueOf(query.get("api_key")));
		int signature = rawQuery == null ? -1 : rawQuery.indexOf("&signature=");
		if (secret == null || signature < 0) {
			throw new HttpError(401, "Unknown API key or no signature");
		}
		String signed = "https://" + host + path + "?" + rawQuery.substring(0, signature);
		String expected = Base64.getEncoder().encodeToString(hmacSha1(secret, signed));
		if (!expected.equals(query.get("signature").trim())) {
			throw new HttpError(401, "Bad signature");
		}
	}

	private static String createSession(Document request) {
		if (Integer.parseInt(text(request, "maxLayers")) < 1) {
			return error(1, "maxLayers must be at least 1");
		}
		Screen screen = newScreen(Integer.parseInt(text(request, "maxLayers")));
		if (screen == null) {
			return "<ovxResponse code='7'><errReason>No screen free</errReason><retryTimerVal>" + RETRY_MILLIS + "</retryTimerVal></ovxResponse>";
		}
		return "<ovxResponse code='0'><sessionId>" + screen.sessionId + "</sessionId><screenId>" + screen.id
				+ "</screenId><broadcastUrl>http://videoservice.example/ovxBcast/" + screen.id + ".m3u8</broadcastUrl></ovxResponse>";
	}

	private static synchronized Screen newScreen(int maxLayers) {
		if (screens.size() >= maxScreens) {
			return null;
		}
		Screen screen = new Screen(maxLayers);
		screens.put(screen.id, screen);
		return screen;
	}

	private static String addLayer(Screen screen, String clientId, Document request) {
		String layer = screen.addLayer(clientId);
		if (layer == null) {
			return error(7, "Screen is full");
		}
		if ("SIP OUT".equals(attribute(request, "add", "layerType"))) {
			return layer;
		}
		return "<ovxResponse code='0'><layerId>" + layer + "</layerId><layerUrl>" + screen.id + "_" + layer + "@" + SIP_SERVER + ":"
				+ SIP_PORT + "</layerUrl></ovxResponse>";
	}

	private static String switchTo(Screen screen, String from, String to) {
		if (!screen.layers.containsKey(from) || !screen.layers.containsKey(to)) {
			return error(1, "Unknown layer");
		}
		screen.activeLayer = to;
		return "<ovxResponse code='0'><layerId>" + to + "</layerId></ovxResponse>";
	}

	private static String record(Map<String, String> query) throws HttpError {
		Screen screen = screens.get(String.valueOf(query.get("screenId")));
		String file = query.get("filename");
		if (screen == null) {
			throw new HttpError(404, "Unknown screen");
		}
		if ("recordstart".equals(query.get("action")) && screen.recording == null) {
			screen.recording = file;
			return "Recording " + file;
		}
		if ("recordstop".equals(query.get("action")) && file.equals(screen.recording)) {
			screen.recording = null;
			return "http://dl.videoservice.example/ovxcontent/" + file + ".mp4";
		}
		throw new HttpError(409, "Cannot " + query.get("action") + " " + file);
	}

	/** The host's handler: a GET puts the caller in its group's screen and answers the SIP address. */
	private static String startCall(Map<String, String> query) throws Exception {
		Screen screen = groupScreens.get(query.get("groupid"));
		if (screen == null) {
			screen = newScreen(6);
			if (screen == null) {
				throw new HttpError(503, "No screen free");
			}
			groupScreens.put(query.get("groupid"), screen);
		}
		String layer = screen.addLayer(query.get("fid"));
		if (layer == null) {
			throw new HttpError(503, "Screen is full");
		}
		String address = screen.id + "_" + layer + "@" + SIP_SERVER;
		StringBuilder digest = new StringBuilder();
		for (byte b : hmacSha1(screen.sessionId, address)) {
			digest.append(String.format("%02x", b));
		}
		return "sip:" + address + ":" + SIP_PORT + ":active:" + screen.sessionId + ":" + digest;
	}

	/** The host's handler: a POST switches the screen to the buddy's layer. */
	private static String switchLayer(Map<String, String> form) throws HttpError {
		Screen screen = screens.get(String.valueOf(form.get("screenid")));
		if (screen == null || !screen.layers.containsKey(form.get("buddy"))) {
			throw new HttpError(404, "Unknown screen or layer");
		}
		screen.activeLayer = form.get("buddy");
		return "switched " + screen.id + " to " + screen.activeLayer;
	}

	private static byte[] hmacSha1(String key, String text) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String error(int code, String reason) {
		return "<ovxResponse code='" + code + "'><errReason>" + reason + "</errReason></ovxResponse>";
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static Document xml(String body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	private static String text(Document document, String tag) {
		return document.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String attribute(Document document, String tag, String name) {
		return ((Element) document.getElementsByTagName(tag).item(0)).getAttribute(name);
	}

	private static final class HttpError extends Exception {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** The OPX message pipe: REGISTER names a client; a request goes to its toid, a response back to its fromid. */
	private static final class Pipe extends WebSocketServer {
		final Map<String, WebSocket> clients = new ConcurrentHashMap<String, WebSocket>();
		final CountDownLatch started = new CountDownLatch(1);

		Pipe() {
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			clients.values().remove(conn);
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				JSONObject json = new JSONObject(message);
				String type = json.optString("msgtype");
				if (type.equals("REGISTER")) {
					clients.put(json.getString("id"), conn);
					conn.send(new JSONObject().put("fromid", "SERVER").put("msgtype", "REGISTER").put("id", json.getString("id")).toString());
					return;
				}
				String to = json.optString(type.equals("MSG_RESPONSE") ? "fromid" : "toid");
				WebSocket target = clients.get(to);
				if (target == null) {
					conn.send(new JSONObject().put("fromid", "SERVER").put("msgtype", "ERROR").put("reason", "Unknown client " + to).toString());
				} else {
					target.send(message);
				}
			} catch (JSONException e) {
				conn.send("{\"fromid\":\"SERVER\",\"msgtype\":\"ERROR\",\"reason\":\"Not JSON\"}");
			}
		}

		@Override
		public void onError(WebSocket conn, Exception error) {
			error.printStackTrace();
		}
	}
}
