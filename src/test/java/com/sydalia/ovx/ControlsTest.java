/*
 * Exercises the SDK view's option menu, video mute, touch gestures on the remote video and
 * call-time indicators through the example host, using Robolectric's shadow dialogs and the main
 * looper. Each test gets a new host from ExampleHost. The private helpers open the menu, pick an
 * item and let the looper settle before the assertions read the view's fields. Tests that need a
 * call start one first, because the menu's items and the mute rule depend on whether a call is on.
 */
package com.sydalia.ovx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sydalia.stack.NgnApplication;
import com.sydalia.stack.utils.NgnConfigurationEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.RemoteVideoView;

public class ControlsTest extends ExampleHost {

	/**
	 * Filled in order by the click listener set in remoteVideoGestures, so the test can check
	 * which callbacks each touch sequence fired; cleared between its phases.
	 */
	private final List<String> clicks = new ArrayList<String>();

	/**
	 * Opens the menu, clicks an item by index on the newest dialog, then idles so that work posted
	 * by the click runs before the caller asserts. Returns the menu itself, not any dialog the
	 * click opens; callers fetch that with getLatestAlertDialog.
	 */
	private AlertDialog choose(int item) {
		view.showOVXMenu();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		idle();
		return menu;
	}

	private static List<CharSequence> items(AlertDialog dialog) {
		return Arrays.asList(shadowOf(dialog).getItems());
	}

	@Test
	public void menuOutOfACall() throws Exception {
		// Outside a call the menu has four items and item 1 toggles chat: after the first pick
		// chat_cond is "enable", after the second "disable".
		assertEquals(Arrays.asList("Call", "Chat on", "About", "Settings"), items(choose(1)));
		assertEquals("enable", view.chat_cond);
		choose(1);
		assertEquals("disable", view.chat_cond);

		choose(2);
		// The about dialog lists the SDK line first, and pressing its positive button must dismiss
		// it.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(items(about).get(0).toString().startsWith("OVX SDK"));
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(about.isShowing());

		// Settings opens a list dialog whose item 1 stores 240 as the preferred video size in the
		// engine's configuration service.
		choose(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(240, Engine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE, 0));

		choose(0);
		awaitEvent("callStarted");
	}

	@Test
	public void menuInACall() throws Exception {
		startCall();
		AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
		// The producer preview starts mirrored (scaleX -1) while the front camera is in use;
		// switching camera with item 2 must set it back to 1.
		View preview = OVXView.avSession.startVideoProducerPreview();
		assertEquals(-1f, preview.getScaleX(), 0);

		// In a call, item 6 reads "Mute video", and the call has turned the speakerphone on in
		// communication mode.
		assertEquals("Mute video", items(choose(1)).get(6));
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		choose(2);
		assertFalse(OVXView.avSession.isFrontFacingCamera());
		assertEquals(1f, preview.getScaleX(), 0);
		// Item 3 hides the local preview and detaches its view, item 4 turns Bluetooth SCO on, and
		// item 6 mutes video, which starts the blank-packet timer.
		choose(3);
		assertFalse(view.islocalPreview);
		assertNull(preview.getParent());
		choose(4);
		assertTrue(audio.isBluetoothScoOn());
		choose(6);
		assertTrue(view.isPacketTimerSet);
		// The menu opened here already labels item 6 "Unmute video"; picking item 0 ends the call.
		assertEquals("Unmute video", items(choose(0)).get(6));
		awaitEvent("callEnded");
	}

	@Test
	public void videoMute() throws Exception {
		// Muting video with no call must throw OVXException.
		try {
			view.setVideoMute(true);
			fail("muted with no call");
		} catch (OVXException expected) {
		}
		startCall();
		view.setVideoMute(true);
		// While muted the view keeps pushing blank packets, and the byte length it sends equals
		// the size of the file at remote_animURL.
		await("blank packets", () -> view.mCustomCountBlankPacket > 2);
		assertEquals(new java.io.File(OVXView.remote_animURL).length(), view.bytelength);
		assertNull(OVXView.avSession.startVideoProducerPreview().getParent());
		// Unmuting stops the timer: the packet count read now must not grow over the next 300 ms,
		// and the preview is attached again.
		view.setVideoMute(false);
		assertFalse(view.isPacketTimerSet);
		int sent = view.mCustomCountBlankPacket;
		Thread.sleep(300);
		assertEquals(sent, view.mCustomCountBlankPacket);
		assertNotNull(OVXView.avSession.startVideoProducerPreview().getParent());
	}

	/**
	 * Takes the view's last child as the remote video view; the cast fails if some other view was
	 * added after it.
	 */
	private RemoteVideoView remoteVideoView() {
		return (RemoteVideoView) view.getChildAt(view.getChildCount() - 1);
	}

	/**
	 * Sends one single-pointer event at (x, y) with its down and event times set to now. The event
	 * is recycled after dispatch because MotionEvent.obtain draws from a pool.
	 */
	private static void touch(View target, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(View target, float x, float y) {
		touch(target, MotionEvent.ACTION_DOWN, x, y);
		touch(target, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void remoteVideoGestures() throws Exception {
		view.clickListener = new OVXClickListener() {
			public void onScale() { clicks.add("scale"); }
			public void onMove() { clicks.add("move"); }
			public void onPointerUp() { clicks.add("up"); }
			public void onDoubleClick() { clicks.add("double"); }
		};
		startCall();
		// Touches begin 10 px inside the remote view's top-left corner.
		float x = view.remoteX + 10;
		float y = view.remoteY + 10;

		// A drag of 100 px right moves the view by the whole drag: with remoteX at 0, x is 10, and
		// afterwards remoteX is about 100, which is x + 90, within 1 px.
		touch(remoteVideoView(), MotionEvent.ACTION_DOWN, x, y);
		touch(remoteVideoView(), MotionEvent.ACTION_MOVE, x + 100, y + 50);
		touch(remoteVideoView(), MotionEvent.ACTION_UP, x + 100, y + 50);
		assertEquals(x + 90, view.remoteX, 1);
		assertTrue(clicks.contains("move"));

		clicks.clear();
		// A single tap reports only onPointerUp. A second tap at the same spot is a double click,
		// which zooms the remote video to the full screen width at x 0.
		tap(remoteVideoView(), x + 100, y + 50);
		assertEquals(Arrays.asList("up"), clicks);
		tap(remoteVideoView(), x + 100, y + 50);
		assertTrue(clicks.contains("double"));
		assertEquals(view.getScreenWidth(), view.remoteWidth);
		assertEquals(0, view.remoteX, 0);
	}

	@Test
	public void doubleTapOpensTheMenuWhenTheHostChoseIt() throws Exception {
		// With zoom turned off and the menu turned on, a double tap opens the in-call menu, whose
		// first item is "End call".
		view.zoomOnDoubleTap = false;
		view.menuOnDoubleTap = true;
		startCall();
		tap(remoteVideoView(), view.remoteX + 10, view.remoteY + 10);
		tap(remoteVideoView(), view.remoteX + 10, view.remoteY + 10);
		assertEquals("End call", items(ShadowAlertDialog.getLatestAlertDialog()).get(0));
	}

	@Test
	public void countdownShowsWhileConnectingAndRefreshTimerFollowsTheAudioRoute() throws Exception {
		startCall();
		// Right after the call starts, the countdown view still holds its animation but has
		// already left the layout.
		assertNotNull(view.countdownView.getAnimation());
		assertNull(view.countdownView.getParent());

		((AudioManager) host.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
		// The speakerphone was just turned on. The notification refresh must then show the
		// speakerphone icon on the first notification, and await polls because the refresh runs on
		// a timer.
		NotificationManager manager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		await("refresh", () -> shadowOf(manager).getAllNotifications().get(0).icon == android.R.drawable.stat_sys_speakerphone);
	}
}
