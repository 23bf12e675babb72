/*
 * Tests the Unity login bridge. ObmeVio.Login starts a relay activity, which starts the login
 * screen for a result. The test builds each activity by hand from the recorded intents, works the
 * screen's buttons, and then feeds the login screen's result back to the relay so that Unity gets
 * its messages. The fields relay and asked carry the relay and the intent it sent from open to
 * relayResult, so relayResult needs a prior open in the same test.
 */
package com.obmevio.unity;

import static com.obmevio.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.WGLoginActivity;
import com.obmevio.android.WGSDK;
import com.obmevio.server.BackendServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Each test instance gets the server on the port of the API URL resource, so its requests can
	 * be inspected.
	 */
	private final BackendServer s = server();
	private Activity relay;
	private Intent asked;

	private Activity open(String params) {
		ObmeVio.Login(params);
		relay = Robolectric.buildActivity(WGUnityLoginActivity.class,
				shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
		asked = shadowOf(relay).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WGLoginActivity.class, asked).setup().get();
	}

	private void press(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private void relayResult(Activity a) {
		// The login screen finishes only after the server answers, so wait for it and then expect
		// RESULT_OK.
		await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(relay).receiveResult(asked, Activity.RESULT_OK, shadowOf(a).getResultIntent());
	}

	@Test
	public void accountLoginErrorsAndLogout() throws Exception {
		startGame();
		s.addAccount("t2", "pw", false);
		// wga prefills the account; the password is wrong so that the first real attempt fails.
		Activity a = open("{\"wga\":\"t2\",\"wgp\":\"bad\",\"callbackId\":\"c1\"}");
		EditText acc = a.findViewById(R.id.wg_login_account), pw = a.findViewById(R.id.wg_login_password);
		assertEquals("t2", acc.getText().toString());
		acc.setText("");
		press(a, R.id.wg_login_button);
		// An empty account field is rejected on the device with a toast.
		assertEquals(a.getString(R.string.wgstring_empty_field), ShadowToast.getTextOfLatestToast());
		acc.setText("t2");
		press(a, R.id.wg_login_button);
		await(() -> "Wrong account or password.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// Exactly one account/login request, because the empty-field attempt never reached the
		// server.
		assertEquals(1, s.requests().stream().filter(r -> r.path.equals("account/login")).count());
		pw.setText("pw");
		press(a, R.id.wg_login_button);
		relayResult(a);
		// The server's uid is "u-" plus the account, and the callbackId from the Login params is
		// echoed.
		assertEquals("u-t2", message("OnWGSDKLoginComplete").getString("uid"));
		assertEquals("c1", message("OnWGSDKLoginComplete").getString("callbackId"));
		assertTrue(WGSDK.get().getUserContext().isLoggedIn());
		ObmeVio.Logout("");
		assertFalse(WGSDK.get().getUserContext().isLoggedIn());
		assertNotNull(message("OnWGSDKLogoutComplete"));
	}

	@Test
	public void guestLogin() throws Exception {
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			startGame();
			Activity a = open("{}");
			press(a, R.id.wg_login_guest);
			relayResult(a);
			// Each round restarts the game, and the guestId sent must match across rounds, so it
			// outlives a restart.
			ids[i] = s.last("guest/login").fields.get("guestId");
		}
		assertNotNull(ids[0]);
		assertEquals(ids[0], ids[1]);
		// With a guest click listener set, pressing guest only notifies Unity, and login waits
		// until the game supplies an id through SetGuestId.
		ObmeVio.SetGuestLoginClickListener("g1");
		Activity a = open("{\"callbackId\":\"c2\"}");
		press(a, R.id.wg_login_guest);
		assertEquals("g1", message("OnWGSDKGuestCallback").getString("callbackId"));
		ObmeVio.SetGuestId("u9");
		relayResult(a);
		// The supplied id "u9" comes back as uid "g-u9".
		assertEquals("g-u9", message("OnWGSDKLoginComplete").getString("uid"));
		assertEquals("c2", message("OnWGSDKLoginComplete").getString("callbackId"));
	}
}
