/*
 * Runs a video or voice call inside a FrameLayout. call() starts a create-screen or handler
 * request through HttpRequestTaskPhone, placeSipCall starts the engine on its own thread, and
 * startAVCall places the SIP call and builds the video views on the UI thread. Much state is
 * static (instance, host Activity, AV session, callInProgress, http_action), so ovx_instance holds
 * the last constructed view and call() refuses to start while any call runs. The constructor must
 * run before the static helpers that use parentActivity or audioController, and init before call,
 * whose ids and secret it stores. Around the call the view offers menus, layer and recording
 * requests, OPX login and messaging, and JSON control messages from the data channel.
 */
package com.sydalia.ovx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sydalia.stack.OVXLog;
import com.sydalia.stack.media.NgnMediaType;
import com.sydalia.stack.sip.NgnAVSession;
import com.sydalia.stack.utils.NgnConfigurationEntry;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Timer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkChangeReceiver;
import unnamed.RemoteVideoView;

/**
 * The SDK's view. The host builds it with its Activity, places it in its layout, calls
 * {@link #init} with its credentials and a listener, and then starts calls, screen operations and
 * OPX messaging through it.
 */
public class OVXView extends FrameLayout {

	/**
	 * Set by each constructor, so it always holds the most recently built view; sendRegistration
	 * reaches the view through it.
	 */
	public static OVXView ovx_instance;
	/**
	 * Static and overwritten before each request is started, so it names the kind of the latest
	 * request across all views.
	 */
	public static String http_action = "";
	public static String remote_animURL;
	/**
	 * Cast from the constructor's context, so the view must be built with an Activity; dialogs,
	 * UI-thread posts and screen metrics all go through it.
	 */
	public static Activity parentActivity;
	public static String package_name;
	/**
	 * Private store named OVX; a successful login code keeps the user under Authentication_Id
	 * here.
	 */
	public static SharedPreferences preferences;
	public static NgnAVSession avSession;
	static AudioController audioController;
	/**
	 * Static, so call() on any view returns early while another call is starting or running.
	 */
	public static boolean callInProgress;
	static Bitmap countdownImage;

	// Host settings
	public boolean voiceProfile;
	public boolean use_sdk_handler;
	public String sdk_handler_url;
	public String chat_cond;
	public int latency_value = 6;
	public int maxAttempts = 6;
	public boolean zoomOnDoubleTap = true;
	public boolean menuOnDoubleTap;
	public String fName;
	public String lName;
	public String pic_url;
	public String appKey;
	public String file_name;

	public OVXCallListener callListener;
	public OVXClickListener clickListener;

	private String apiKey;
	private String apiSecret;
	private String ovxUserId;
	private String ovxUserName;
	private String ovxGroupId;

	public String session_id;
	public String screen_id;
	public String layerId;
	public String call_id;
	public String sip_server;
	public String sip_server_port;
	/**
	 * Starts as dial-in; addDialOutLayer and deleteDialOutLayer switch it to dial-out.
	 */
	public String callMode = "dial-in";
	public HashMap<String, String> paramMap;
	public String dialout_layer;
	public boolean added_dialoutlayer;
	public String broadcast_url;
	public String token;

	boolean isCallRequestTimedOut;
	boolean isSwitchLayer;
	boolean startCallFlag;
	boolean opx_registered;
	/**
	 * Holds only the request started by call(); layer, layout and recording requests are not kept.
	 */
	AsyncTask<String, String, String> callRequestTask;

	public boolean islocalPreview = true;
	public boolean video_pause;
	public boolean isPacketTimerSet;
	byte[] stopVideoImageBytes;
	int bytelength;
	int mCustomCountBlankPacket;
	public float localX;
	public float localY;
	/**
	 * Fractions of the remote video's size used for the camera preview: at 0.3 a 1080 by 810 video
	 * gets a 324 by 243 preview.
	 */
	public float localScaleX = 0.3f;
	public float localScaleY = 0.3f;
	public float remoteX;
	public float remoteY;
	public int remoteWidth;
	public int remoteHeight;

	private NgnMediaType mediaType;
	private Timer timer;
	private Timer packetTimer;
	private RelativeLayout videoContainer;
	View countdownView;
	private String loginCode;
	private NetworkChangeReceiver networkChangeReceiver;
	/**
	 * Bound to the main looper, so retryCall always runs on the UI thread whatever thread
	 * scheduled it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable retryCall = new Runnable() {
		public void run() {
			// call() returns at once while callInProgress is set, so the flag is cleared first or
			// the retry would do nothing.
			callInProgress = false;
			try {
				call();
			} catch (OVXException e) {
				// A retry whose ids cannot be encoded is reported to the listener as a failed
				// call.
				resetState();
			}
		}
	};

	public OVXView(Context context) {
		super(context);
		// Each new view replaces the static instance, Activity, preferences and audio controller,
		// so the statics follow the latest view.
		ovx_instance = this;
		parentActivity = (Activity) context;
		package_name = context.getPackageName();
		preferences = context.getSharedPreferences("OVX", Context.MODE_PRIVATE);
		audioController = new AudioController((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
	}

	/**
	 * Sets the listener that receives the SDK's callbacks and the credentials that sign its
	 * requests.
	 */
	public void init(OVXCallListener listener, String apiKey, String apiSecret, String userId, String userName, String groupId) {
		this.callListener = listener;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.ovxUserId = userId;
		this.ovxUserName = userName;
		this.ovxGroupId = groupId;
		// Only a data webview that already exists gets the touch listener; one created after init
		// gets none from here.
		if (NodeWeb.data_connect_webview != null) {
			NodeWeb.data_connect_webview.setOnTouchListener(new ChildTouchListener(this));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on each attach and unregistered on each detach, so the receiver hears Wi-Fi
		// and supplicant changes only while the view is in a window.
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		networkChangeReceiver = new NetworkChangeReceiver();
		getContext().registerReceiver(networkChangeReceiver, filter);
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(networkChangeReceiver);
		super.onDetachedFromWindow();
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getOvxUserId() {
		return ovxUserId;
	}

	public String getOvxUserName() {
		return ovxUserName;
	}

	public String getOvxGroupId() {
		return ovxGroupId;
	}

	/**
	 * Signs a request URL: Base64 of its HMAC-SHA1 with the API secret.
	 */
	String getAuthSignature(String url) {
		// Keyed with the secret's UTF-8 bytes, so apiSecret must have been set by init; checked
		// exceptions are rethrown unchecked so callers need not handle them.
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(apiSecret.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(url.getBytes("UTF-8")), Base64.DEFAULT);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodeParam(String value) throws OVXException {
		// A null value is refused with an OVXException rather than encoded, which lets call()
		// reject a missing user or group id.
		if (value == null) {
			throw new OVXException("No value to encode");
		}
		try {
			// UTF-8 form encoding for a query string: "Alice B&C" becomes "Alice+B%26C".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new OVXException(e.getMessage());
		}
	}

	public static boolean isLargeScreen() {
		// Masks the size bits out of screenLayout; both LARGE and XLARGE pass, since XLARGE has
		// the higher value.
		int size = parentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public int getScreenWidth() {
		return parentActivity.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return parentActivity.getResources().getDisplayMetrics().heightPixels;
	}

	// ------------------------------------------------------------------ call

	/**
	 * Starts a call: a new screen through the OVX API, or the host's own handler when
	 * use_sdk_handler is set. Nothing starts while a call is in progress,
	 * and a call whose values can't be encoded is not taken as in progress.
	 */
	public void call() throws OVXException {
		if (callInProgress) {
			return;
		}
		// Built before any state changes: if encodeParam throws on a null id, callInProgress stays
		// false and the next call can still run. With user alice and group team the URL ends in
		// ?fid=alice&groupid=team.
		String handlerUrl = use_sdk_handler ? sdk_handler_url + "?fid=" + encodeParam(ovxUserId) + "&groupid=" + encodeParam(ovxGroupId) : null;
		callInProgress = true;
		isCallRequestTimedOut = false;
		HttpRequestTaskPhone task = new HttpRequestTaskPhone();
		// Each branch sets the static http_action before starting its task; the handler branch
		// passes the URL and user id, the API branch passes nothing.
		if (use_sdk_handler) {
			http_action = "start_call";
			callRequestTask = task.execute(handlerUrl, ovxUserId);
		} else {
			http_action = "create_screen";
			callRequestTask = task.execute();
		}
		// A fresh Timer for each call, since a cancelled Timer cannot schedule again; the timeout
		// task is scheduled with no delay.
		timer = new Timer();
		timer.schedule(new CallRequestTimeoutTask(this), 0);
	}

	/** Calls again after the given time, when the server asks for it. */
	void scheduleCall(int delayMillis) {
		// Posting the one shared Runnable lets exitCall drop any pending retry with a single
		// removeCallbacks.
		handler.postDelayed(retryCall, delayMillis);
	}

	void placeSipCall(String server, int port, String userId, String layerId, NgnMediaType mediaType) {
		this.mediaType = mediaType;
		new Thread(new EngineStartTask(this, "sip:" + layerId + "@" + server + ":" + port)).start();
	}

	/** Runs on the engine's thread once the engine has started. */
	void startAVCall(String uri) {
		// Both UI posts go to the same queue in order, so the countdown image is added before the
		// success block removes it.
		parentActivity.runOnUiThread(new CountdownImageTask(this));
		NgnAVSession session = NgnAVSession.createOutgoingSession(mediaType);
		// On a refused call, resetState reports callFailed and exitCall then tears down; avSession
		// is still null, so exitCall sends no callEnded.
		if (!session.makeCall(uri)) {
			resetState();
			exitCall();
			return;
		}
		// Published before the UI block runs, since showVideoViews and updateCameraView read
		// avSession.
		avSession = session;
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				removeView(countdownView);
				if (mediaType == NgnMediaType.AudioVideo) {
					showVideoViews();
				}
				updateAudioRoute();
				if (callListener != null) {
					callListener.callStarted();
				}
				// The request timer is cancelled and replaced; UiRefreshTask then runs every
				// second after a one-second delay.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new UiRefreshTask(), 1000, 1000);
				((Engine) Engine.getInstance()).showAVCallNotif(audioRouteIcon(), "OVX call");
			}
		});
	}

	/** Clears the call's state after a failure and tells the listener. */
	void resetState() {
		// Leaves the AV session, timers and views alone; startAVCall follows it with exitCall for
		// those.
		callInProgress = false;
		startCallFlag = false;
		isSwitchLayer = false;
		session_id = null;
		screen_id = null;
		layerId = null;
		if (callListener != null) {
			callListener.callFailed();
		}
	}

	public boolean isCallOn() {
		return avSession != null;
	}

	/** Ends the call, or the attempt to start one. */
	public void exitCall() {
		// Read before the session is cleared, so callEnded goes out only when a session had been
		// set up; a failed or pending attempt ends without it.
		boolean callWasOn = isCallOn();
		// Drops a retry posted by scheduleCall, which would otherwise start a new call after this
		// one ended.
		handler.removeCallbacks(retryCall);
		if (avSession != null) {
			avSession.hangUpCall();
			avSession = null;
		}
		cancelTimers();
		// Views are removed on the UI thread; clearing videoContainer makes updateVideoOrientation
		// and updateCameraView return early afterwards.
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				removeAllViews();
				videoContainer = null;
			}
		});
		if (Engine.initialized) {
			Engine engine = (Engine) Engine.getInstance();
			if (engine.isStarted()) {
				// Stopped on its own thread, as placeSipCall starts it on one; the notification is
				// cancelled whether or not the engine was running.
				new Thread(new EngineStopTask(this)).start();
			}
			engine.cancelAVCallNotif();
		}
		callInProgress = false;
		startCallFlag = false;
		if (callWasOn && callListener != null) {
			callListener.callEnded();
		}
	}

	/**
	 * Clearing isPacketTimerSet lets a later setVideoMute(true) build a new packet timer instead
	 * of taking the cancelled one as still running.
	 */
	void cancelTimers() {
		if (timer != null) {
			timer.cancel();
		}
		if (packetTimer != null) {
			packetTimer.cancel();
		}
		isPacketTimerSet = false;
	}

	/** Called each second on the UI thread during a call. */
	void onTimerTask() {
		refreshControls();
	}

	void setBroadcastUrl(String url) {
		broadcast_url = url;
	}

	// ------------------------------------------------------------------ video

	/** Loads the placeholder image that Engine extracted, shown while a call connects. */
	static void prepareCountdownImage() {
		// BitmapFactory gives null when the file is missing or not an image, and the countdown
		// ImageView then shows nothing.
		countdownImage = BitmapFactory.decodeFile(remote_animURL);
	}

	/** Video quality of the engine: VGA when high, QVGA otherwise. */
	static void configureVideoQuality(boolean high) {
		// Stores the engine's video size entry: 480 for high, 240 for low.
		Engine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, high ? 480 : 240);
	}

	/**
	 * Places the call's video, sized to the screen's orientation at 4:3, with the draggable
	 * RemoteVideoView over it.
	 */
	private void showVideoViews() {
		// Fits a 4:3 box to the screen: portrait 1080 by 1920 gives 1080 by 810 at y 555;
		// landscape 1920 by 1080 gives 1440 by 1080 at x 240. Integer division happens before the
		// values reach the float fields.
		if (getScreenHeight() > getScreenWidth()) {
			remoteWidth = getScreenWidth();
			remoteHeight = remoteWidth * 3 / 4;
		} else {
			remoteHeight = getScreenHeight();
			remoteWidth = remoteHeight * 4 / 3;
		}
		remoteX = (getScreenWidth() - remoteWidth) / 2;
		remoteY = (getScreenHeight() - remoteHeight) / 2;
		videoContainer = new RelativeLayout(parentActivity);
		View remote = avSession.startVideoConsumerPreview();
		// A View can have only one parent, so the consumer view is detached from an earlier
		// container before being added to the new one.
		if (remote.getParent() != null) {
			((ViewGroup) remote.getParent()).removeView(remote);
		}
		// Five pixels smaller than the container and centred, leaving a thin margin around the
		// video.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(remoteWidth - 5, remoteHeight - 5);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoContainer.addView(remote, rlp);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(remoteWidth, remoteHeight);
		layoutParams.setMargins((int) remoteX, (int) remoteY, 0, 0);
		addView(videoContainer, layoutParams);
		updateCameraView();
		// Added last, so the FrameLayout draws it above the video container.
		addView(new RemoteVideoView(parentActivity, remoteWidth, remoteHeight, remoteX, remoteY, videoContainer,
				avSession.startVideoProducerPreview(), this, zoomOnDoubleTap, menuOnDoubleTap));
	}

	/** Places the video again for the screen's current orientation. */
	void updateVideoOrientation() {
		// No container means no video layout was built (a voice call or an ended call), so there
		// is nothing to redo.
		if (videoContainer == null) {
			return;
		}
		// Removes the RemoteVideoView along with the container; showVideoViews adds both back at
		// the new size.
		removeAllViews();
		showVideoViews();
	}

	/** Shows the camera's preview over the video, or takes it away. */
	void updateCameraView() {
		if (videoContainer == null) {
			return;
		}
		// The preview is always detached first and re-added only when the preview is wanted and
		// video is not muted, so either flag alone hides it.
		View local = avSession.startVideoProducerPreview();
		if (local.getParent() != null) {
			((ViewGroup) local.getParent()).removeView(local);
		}
		if (islocalPreview && !isPacketTimerSet) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getLocalViewWidth(), (int) getLocalViewHeight());
			lp.leftMargin = (int) localX;
			lp.topMargin = (int) localY;
			// the front camera's preview is shown as a mirror
			local.setScaleX(avSession.isFrontFacingCamera() ? -1 : 1);
			videoContainer.addView(local, lp);
		}
	}

	public void setLocalPreview(boolean show) {
		islocalPreview = show;
		updateCameraView();
	}

	void toggleVideoLayout() {
		setLocalPreview(!islocalPreview);
	}

	void switchCamera() {
		avSession.toggleCamera();
	}

	public float getLocalViewWidth() {
		return remoteWidth * localScaleX;
	}

	public float getLocalViewHeight() {
		return remoteHeight * localScaleY;
	}

	/** Replaces the camera's video by the stop-video image, or brings it back. */
	public void setVideoMute(boolean mute) throws OVXException {
		// Without a session there is no camera to mute, so the caller gets an OVXException.
		if (avSession == null) {
			throw new OVXException("No call in progress");
		}
		// The isPacketTimerSet checks make repeated mutes or unmutes no-ops, so one packet timer
		// at most runs; while muted it runs StopVideoBlankPacketTask every 100 ms.
		if (mute && !isPacketTimerSet) {
			packetTimer = new Timer();
			packetTimer.schedule(new StopVideoBlankPacketTask(this), 0, 100);
			isPacketTimerSet = true;
		} else if (!mute && isPacketTimerSet) {
			packetTimer.cancel();
			isPacketTimerSet = false;
		}
		// Runs in both cases so the camera preview disappears on mute and returns on unmute.
		updateCameraView();
	}

	void loadStopVideoImage() {
		try {
			// Reads the whole file behind remote_animURL, the same file as the countdown image; on
			// a read error the bytes become empty and bytelength 0.
			RandomAccessFile file = new RandomAccessFile(remote_animURL, "r");
			stopVideoImageBytes = new byte[(int) file.length()];
			file.readFully(stopVideoImageBytes);
			file.close();
		} catch (IOException e) {
			OVXLog.e("INDUS", "stop video image:" + e);
			stopVideoImageBytes = new byte[0];
		}
		bytelength = stopVideoImageBytes.length;
	}

	// ------------------------------------------------------------------ audio

	static final class AudioController {
		final AudioManager audioManager;

		AudioController(AudioManager audioManager) {
			this.audioManager = audioManager;
		}

		void toggleSpeakerphone() {
			audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
		}
	}

	/** Puts the call's audio on the communication route that the speakerphone and Bluetooth choose. */
	static void updateAudioRoute() {
		audioController.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/** Moves the call's audio to the Bluetooth headset, or back from it. */
	static void switchAudioOutput() {
		AudioManager audioManager = audioController.audioManager;
		// The current SCO state alone decides the direction: on turns it off, off turns it on.
		if (audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		} else {
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
		}
	}

	/** Shows the audio route in the call's notification. */
	static void refreshControls() {
		if (Engine.initialized) {
			((Engine) Engine.getInstance()).refreshAVCallNotif(audioRouteIcon());
		}
	}

	private static int audioRouteIcon() {
		AudioManager audioManager = audioController.audioManager;
		// Bluetooth wins over the speakerphone; with neither on, the outgoing-call icon is used.
		if (audioManager.isBluetoothScoOn()) {
			return android.R.drawable.stat_sys_data_bluetooth;
		}
		return audioManager.isSpeakerphoneOn() ? android.R.drawable.stat_sys_speakerphone : android.R.drawable.sym_call_outgoing;
	}

	// ------------------------------------------------------------------ menus and dialogs

	/** The options menu: call controls while a call is in progress, else call, chat, about and settings. */
	public void showOVXMenu() {
		// A null chat_cond counts as off, so the item then reads Chat on.
		String chat = "enable".equals(chat_cond) ? "Chat off" : "Chat on";
		// Which list is shown depends on callInProgress, and the clicked position is passed to
		// OptionsClickListener unchanged, so changing either array's order changes what each
		// position means to it.
		CharSequence[] items = callInProgress
				? new CharSequence[] {"End call", "Speaker", "Switch camera", "Video layout", "Audio output", chat,
						isPacketTimerSet ? "Unmute video" : "Mute video", "About"}
				: new CharSequence[] {"Call", chat, "About", "Settings"};
		final AlertDialog menu = new AlertDialog.Builder(parentActivity).setTitle("OVX").setItems(items, null).create();
		menu.show();
		final OptionsClickListener listener = new OptionsClickListener(this, true, menu);
		// The builder got no item listener, so this list listener runs the action and then closes
		// the menu itself.
		menu.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onClick(menu, position);
				menu.dismiss();
			}
		});
	}

	void showSettings() {
		CharSequence[] items = {"High video quality", "Low video quality"};
		new AlertDialog.Builder(parentActivity).setTitle("Settings").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Position 0 is High video quality and picks 480; position 1 picks 240.
				configureVideoQuality(which == 0);
			}
		}).show();
	}

	void showDialog(String title, CharSequence[] items) {
		// Cancelable by default.
		showDialog(title, items, true);
	}

	void showDialog(String title, CharSequence[] items, boolean cancelable) {
		AlertDialog dialog = new AlertDialog.Builder(parentActivity).setTitle(title).setItems(items, null).setCancelable(cancelable).create();
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogDismissListener(this, dialog));
		dialog.show();
	}

	/** Passes chat messages on to the listener, or stops passing them. */
	void toggleChat() {
		// Flips between enable and disable; a null value becomes enable.
		chat_cond = "enable".equals(chat_cond) ? "disable" : "enable";
	}

	// ------------------------------------------------------------------ screen operations

	/** Switches the call to another layer; action is switch_layer_from_app, _normal or _from_sdk. */
	public void sendLayerSwitch(String layerId, String action) {
		// Marks a layer switch under way; resetState clears the mark.
		isSwitchLayer = true;
		http_action = action;
		// The handler request carries its URL and the layer id, the API request only the layer id.
		if (use_sdk_handler) {
			new HttpRequestTaskPhone().execute(sdk_handler_url, layerId);
		} else {
			new HttpRequestTaskPhone().execute(layerId);
		}
	}

	public void modifyLayout(String template, String layout) {
		http_action = "modify_layer";
		new HttpRequestTaskPhone().execute(template, layout);
	}

	/** Starts or stops recording the call into file_name. */
	public void setRecording(boolean record) {
		http_action = "recording";
		// recordstart or recordstop is the request's only argument.
		new HttpRequestTaskPhone().execute(record ? "recordstart" : "recordstop");
	}

	/** Adds a layer that dials out to the given SIP location, stored under the client id. */
	public void addDialOutLayer(String clientId, String location) {
		callMode = "dial-out";
		added_dialoutlayer = true;
		http_action = "add_layer";
		// htmlEncode escapes <, >, & and both quote marks, so a location or client id holding a
		// quote cannot close the single-quoted attribute or open a tag.
		String xml = "<ovxRequest><add layerType='SIP OUT'><src location='" + TextUtils.htmlEncode(location) + "'/></add><clientName>"
				+ TextUtils.htmlEncode(clientId) + "</clientName><location></location></ovxRequest>";
		new HttpRequestTaskPhone().execute(session_id, screen_id, xml, clientId);
	}

	public void deleteDialOutLayer(String clientId) {
		callMode = "dial-out";
		added_dialoutlayer = false;
		http_action = "delete_layer";
		// The last argument is whatever paramMap holds for this client id, null when it has no
		// entry.
		new HttpRequestTaskPhone().execute(session_id, screen_id, clientId, paramMap.get(clientId));
	}

	// ------------------------------------------------------------------ OPX messaging

	/** Sends the user a login code; the answer asks the user to type it. */
	public void loginOPX(String user) {
		// 100000 plus a value from 0 to 899999 gives 100000 to 999999, always six digits.
		loginCode = String.valueOf(100000 + new SecureRandom().nextInt(900000));
		http_action = "login_authenticate";
		new HttpRequestTaskPhone().execute("sms", user, loginCode);
	}

	void showLoginCodeDialog(final String user) throws OVXException {
		if (loginCode == null) {
			throw new OVXException("No login code was sent");
		}
		final EditText codeInput = new EditText(parentActivity);
		new AlertDialog.Builder(parentActivity).setTitle("Code sent to " + user).setView(codeInput)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The input is trimmed, so spaces around the typed code are accepted.
						if (codeInput.getText().toString().trim().equals(loginCode)) {
							// Cleared on success so the same code cannot log in twice; after a
							// wrong code it stays, so the user can try again.
							loginCode = null;
							// commit writes synchronously, so the id is stored before the
							// connection starts.
							preferences.edit().putString("Authentication_Id", user).commit();
							connectOPX();
						} else {
							showDialog("Warning", new CharSequence[] {"Wrong code."});
							if (callListener != null) {
								callListener.opxAuthenticationFailed("Wrong code");
							}
						}
					}
				}).show();
	}

	public void connectOPX() {
		// The connection runs on a new thread, off the UI thread that handles the dialog's click.
		new Thread(new Runnable() {
			public void run() {
				OPXMessaging.connect(OVXView.this);
			}
		}).start();
	}

	public void sendOPXMessage(String message) {
		OPXMessaging.send(message);
	}

	public void disconnectOPX() {
		OPXMessaging.disconnect();
	}

	static void sendRegistration(String id) {
		// Goes through ovx_instance, the most recently built view, rather than any particular one.
		OPXMessaging.register_opx(ovx_instance, id);
	}

	// ------------------------------------------------------------------ data channel

	void setToken(String data) throws OVXException {
		// optString falls back to the current value, so a message without the key keeps the token:
		// {"token":"t1"} sets t1, {} changes nothing.
		token = controlMessage(data).optString("token", token);
	}

	void setSessionId(String data) throws OVXException {
		session_id = controlMessage(data).optString("sessionId", session_id);
	}

	/** A "pause" status holds the video where it is; "resume" lets it move again. */
	void updateViewOnStatusChange(String data) throws OVXException {
		String status = controlMessage(data).optString("status");
		// Any other status, or none (optString then gives an empty string), leaves video_pause as
		// it was.
		if (status.equals("pause") || status.equals("resume")) {
			video_pause = status.equals("pause");
		}
	}

	private static JSONObject controlMessage(String data) throws OVXException {
		// Null and text that is not a JSON object both become OVXException, so callers handle one
		// exception type.
		if (data == null) {
			throw new OVXException("Empty control message");
		}
		try {
			return new JSONObject(data);
		} catch (JSONException e) {
			throw new OVXException("Malformed control message: " + data);
		}
	}

	public void clearWebViews() {
		if (NodeWeb.data_connect_webview != null) {
			// History is cleared, then about:blank replaces the page shown.
			NodeWeb.data_connect_webview.clearHistory();
			NodeWeb.data_connect_webview.loadUrl("about:blank");
		}
	}
}
