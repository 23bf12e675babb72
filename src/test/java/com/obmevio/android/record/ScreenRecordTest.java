/*
 * Drives screen recording end to end: it starts a game, asks the SDK to record, and answers each
 * screen the SDK opens in turn. The order is overlay settings, then the audio permission request,
 * then the capture consent. It then checks the service intent the SDK starts and runs that service
 * by hand to read its foreground notification. A further start call while recording must stop the
 * service.
 */
package com.obmevio.android.record;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import com.obmevio.android.TestSupport;
import com.obmevio.android.WGSDK;
import com.obmevio.android.record.service.ScreenRecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
	/**
	 * Prefix of the extras Android uses to carry requested permission names and their grant
	 * results; answer builds both from it.
	 */
	static final String P = "android.content.pm.extra.REQUEST_PERMISSIONS_";

	@Test
	public void recordsScreenThenStops() throws Exception {
		Activity g = TestSupport.startGame();
		WGSDK sdk = WGSDK.get();
		sdk.setVideoFormat(1);
		// With overlay drawing refused, the first start call only opens the overlay settings
		// screen.
		ShadowSettings.setCanDrawOverlays(false);
		sdk.startScreenRecording();
		Intent o = shadowOf(g).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, o.getAction());
		shadowOf(g).receiveResult(o, 0, null);
		// Coming back while overlays are still refused must not move on to any next step.
		assertNull(shadowOf(g).getNextStartedActivity());
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(g).receiveResult(o, 0, null);
		// -1 is a denied grant; after a denied audio request nothing else starts, so recording
		// needs a new start call.
		answer(g, -1);
		assertNull(shadowOf(g).getNextStartedActivity());
		sdk.startScreenRecording();
		shadowOf(g.getApplication()).grantPermissions(RECORD_AUDIO);
		// With RECORD_AUDIO granted at the application and 0 (granted) answered, the flow goes on
		// to the capture consent screen.
		answer(g, 0);
		Intent c = shadowOf(g).getNextStartedActivity();
		// The consent result's extras ("k" to "v") must be copied into the service intent, as
		// checked below.
		shadowOf(g).receiveResult(c, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
		Intent s = shadowOf(g.getApplication()).getNextStartedService();
		assertEquals(ScreenRecordService.class.getName(), s.getComponent().getClassName());
		assertEquals(1, s.getIntExtra("EXTRA_VIDEO_FORMAT", -1));
		assertEquals("v", s.getStringExtra("k"));
		// Robolectric only records the start, so the service is created and given one start
		// command with flags 0 and start id 1.
		ServiceController<ScreenRecordService> sc = Robolectric.buildService(ScreenRecordService.class, s).create().startCommand(0, 1);
		ShadowService ss = shadowOf(sc.get());
		assertEquals("Screen recording", ss.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		// The assertion requires that the service called stopSelf while handling this start.
		assertTrue(ss.isStoppedBySelf());
		sdk.startScreenRecording();
		assertEquals(ScreenRecordService.class.getName(),
				shadowOf(g.getApplication()).getNextStoppedService().getComponent().getClassName());
		sc.destroy();
	}

	/**
	 * Takes the next started activity as the permission request, checks that it asks for
	 * RECORD_AUDIO alone, and returns the given grant value for it.
	 */
	static void answer(Activity g, int grant) {
		Intent r = shadowOf(g).getNextStartedActivity();
		String[] p = r.getStringArrayExtra(P + "NAMES");
		assertArrayEquals(new String[] {RECORD_AUDIO}, p);
		shadowOf(g).receiveResult(r, Activity.RESULT_OK, new Intent().putExtra(P + "NAMES", p).putExtra(P + "RESULTS", new int[] {grant}));
	}
}
