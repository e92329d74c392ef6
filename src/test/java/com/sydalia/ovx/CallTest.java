package com.sydalia.ovx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import standin.StandInServer;
import unnamed.RemoteVideoView;

public class CallTest extends ExampleHost {

	@Test
	public void videoCallStartsThroughTheApiAndShowsTheVideo() throws Exception {
		startCall();

		assertTrue(view.isCallOn());
		StandInServer.Screen screen = StandInServer.screens.get(view.screen_id);
		assertEquals("alice", screen.layers.get(view.layerId));
		assertEquals("http://videoservice.example/ovxBcast/" + view.screen_id + ".m3u8", view.broadcast_url);
		View remote = OVXView.avSession.startVideoConsumerPreview();
		assertSame(view, remote.getParent().getParent());
		assertTrue(view.getChildAt(view.getChildCount() - 1) instanceof RemoteVideoView);
		assertTrue(Engine.getInstance().isStarted());
		assertEquals(1, notifications());
	}
}
