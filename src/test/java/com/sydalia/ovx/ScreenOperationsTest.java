/*
 * Tests screen operations during a call: layer switches, layout changes, recording, dial-out
 * layers and error answers. Each is checked against the screen record that StandInServer keeps for
 * each screen id. Every test starts a call, calls an SDK method, then polls until the view's flags
 * or the server's record show the change.
 */
package com.sydalia.ovx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sydalia.ovx.example.ExampleActivity;

import org.junit.Test;

import standin.StandInServer;

public class ScreenOperationsTest extends ExampleHost {

	/**
	 * Looks up the server's record for the view's current screen_id; gives null if the server has
	 * none.
	 */
	private StandInServer.Screen screen() {
		return StandInServer.screens.get(view.screen_id);
	}

	@Test
	public void layerSwitchFromTheAppAndBackToNormal() throws Exception {
		startCall();
		View videoBefore = view.getChildAt(0);
		// isSwitchLayer is set as soon as the request is sent and cleared once the switch
		// finishes. Switching to layer 0 replaces the view's first child.
		view.sendLayerSwitch("0", "switch_layer_from_app");
		assertTrue(view.isSwitchLayer);
		await("switch", () -> !view.isSwitchLayer);
		assertEquals("0", screen().activeLayer);
		assertNotSame(videoBefore, view.getChildAt(0));

		// Switching back to the view's own layer leaves the local preview hidden and the call
		// still on.
		view.sendLayerSwitch(view.layerId, "switch_layer_normal");
		await("switch back", () -> !view.isSwitchLayer);
		assertEquals(view.layerId, screen().activeLayer);
		assertFalse(view.islocalPreview);
		assertTrue(view.isCallOn());
	}

	@Test
	public void layerSwitchThroughTheHostsHandler() throws Exception {
		// With use_sdk_handler set, the switch runs through the host's handler and still reaches
		// the server.
		view.use_sdk_handler = true;
		startCall();
		view.sendLayerSwitch("0", "switch_layer_from_app");
		await("switch", () -> !view.isSwitchLayer);
		assertEquals("0", screen().activeLayer);
	}

	@Test
	public void layoutChangeSwitchesToTheBroadcastLayer() throws Exception {
		startCall();
		view.sendLayerSwitch(view.layerId, "switch_layer_normal");
		await("switch", () -> !view.isSwitchLayer);

		// The layout is recorded as "grid:2x2", and the SDK then switches to layer 0 by itself.
		view.modifyLayout("grid", "2x2");
		await("layout", () -> "grid:2x2".equals(screen().layout));
		await("switch from the sdk", () -> "0".equals(screen().activeLayer) && !view.isSwitchLayer);
	}

	@Test
	public void recordingStartsAndStopsWithTheFilesUrl() throws Exception {
		startCall();
		// The recording is named after file_name, and stopping it reports the download URL built
		// from that name.
		view.file_name = "meeting";
		view.setRecording(true);
		awaitEvent("recordedCallStart");
		assertEquals("meeting", screen().recording);
		view.setRecording(false);
		awaitEvent("recordedCallStop http://dl.videoservice.example/ovxcontent/meeting.mp4");
		assertTrue(view.isCallOn());
	}

	@Test
	public void dialOutLayerIsAddedAndDeleted() throws Exception {
		startCall();
		// The server's answer maps "bob" to a new layer in paramMap; the view keeps that layer as
		// dialout_layer and sets callMode to dial-in.
		view.addDialOutLayer("bob", "sip:bob@pstn.example");
		await("dial-out", () -> view.paramMap != null && view.paramMap.containsKey("bob"));
		String layer = view.paramMap.get("bob");
		assertEquals(layer, view.dialout_layer);
		assertEquals("bob", screen().layers.get(layer));
		assertEquals("dial-in", view.callMode);
		idle();
		assertTrue(view.isCallOn());

		// Deleting by name removes the layer from the screen without ending the call.
		view.deleteDialOutLayer("bob");
		await("delete", () -> !screen().layers.containsKey(layer));
		idle();
		assertTrue(view.isCallOn());
	}

	@Test
	public void errorAnswers() throws Exception {
		startCall();
		// an unknown layer: the server keeps the screen as it was and the call goes on
		view.sendLayerSwitch("99", "switch_layer_from_app");
		await("switch", () -> !view.isSwitchLayer);
		// Layer 99 is unknown, so layer 0 stays active.
		assertEquals("0", screen().activeLayer);
		assertTrue(view.isCallOn());

		// a bad signature ends the call
		view.init(host, ExampleActivity.API_KEY, "not-the-secret", "alice", "Alice", "team");
		// After init with a wrong secret, the next request fails, which shows as callFailed and
		// then callEnded.
		view.modifyLayout("grid", "2x2");
		awaitEvent("callEnded");
		assertTrue(saw("callFailed"));

		// an unknown screen at the recorder is refused, which ends the call
		host.events.setText("");
		// Clearing the log keeps earlier events from matching, and init with the right secret lets
		// the next call start.
		view.init(host, ExampleActivity.API_KEY, ExampleActivity.API_SECRET, "alice", "Alice", "team");
		startCall();
		// Recording for an unknown screen id is refused, and the call ends before any
		// recordedCallStart.
		view.screen_id = "unknown";
		view.setRecording(true);
		awaitEvent("callEnded");
		assertFalse(view.isCallOn());
		assertFalse(saw("recordedCallStart"));

		// a refused dial-out ends the call, and the next call starts
		host.events.setText("");
		startCall();
		// The wrong secret is set after the call has started, so only the dial-out request fails;
		// the last startCall shows that a new call can start afterwards.
		view.init(host, ExampleActivity.API_KEY, "not-the-secret", "alice", "Alice", "team");
		view.addDialOutLayer("bob", "sip:bob@pstn.example");
		awaitEvent("callEnded");
		host.events.setText("");
		view.init(host, ExampleActivity.API_KEY, ExampleActivity.API_SECRET, "alice", "Alice", "team");
		startCall();
	}
}
