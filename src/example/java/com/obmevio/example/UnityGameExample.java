/*
 * Drives the SDK's Unity entry points end to end in a Robolectric test. It starts a BackendServer
 * on the port of the configured API URL and seeds it with game settings and an account. It then
 * initialises the SDK, adds the widget, logs in through the relay and login screens, and logs a
 * role event. Robolectric does not launch started activities, so each started intent is read from
 * a shadow and built by hand, and results go back through receiveResult. Server answers arrive on
 * the main looper, so await keeps idling it between steps.
 */
package com.obmevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.WGLoginActivity;
import com.obmevio.server.BackendServer;
import com.obmevio.unity.ObmeVio;
import com.obmevio.unity.WGUnityLoginActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * Example: plays Unity's part against the stand-in server (run with `mvn -Pexample test`). Every
 * message that Unity receives is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() throws Exception {
		// The game's server, found through the library's wg_api_url setting
		String url = RuntimeEnvironment.getApplication().getString(R.string.wg_api_url);
		// The port is taken from wg_api_url because ApiServices builds its release base URL from
		// that same resource, so the SDK's requests reach this server.
		BackendServer server = BackendServer.start(Uri.parse(url).getPort());
		// The settings are keyed by the same game code that Init passes as wggc below.
		server.setSettings("demo", "{\"menu\":[1,1,1,1,1],\"facebookShareUrl\":\"https://example.com/demo\"}");
		server.addAccount("player1", "secret1", false);

		// Unity's game activity
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The game activity is published through UnityPlayer.currentActivity before any ObmeVio
		// call below.
		UnityPlayer.currentActivity = game;

		ObmeVio.Init("{\"wggc\":\"demo\",\"wggs\":\"demo-secret\",\"publicKey\":\"\"}");
		ObmeVio.AddWidget("{\"ratio\":12,\"gravity\":\"right\",\"trashGravity\":\"bottom\"}");
		// WgActivity.showWidget gives the widget the id wg_widget, so a non-null lookup means it
		// was added to the game's content.
		System.out.println("widget shown: " + (game.findViewById(R.id.wg_widget) != null));

		// Login: Unity's relay screen opens the login screen, where the player types and presses login
		ObmeVio.Login("{\"callbackId\":\"login-1\"}");
		// Login starts an intent from the game activity; getNextStartedActivity takes that intent
		// and the relay activity is built from it.
		Activity relay = Robolectric.buildActivity(WGUnityLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// The relay starts the login screen for a result; the recorded IntentForResult supplies
		// both the intent to build it and the request that receiveResult must match later.
		ShadowActivity.IntentForResult started = shadowOf(relay).getNextStartedActivityForResult();
		WGLoginActivity login = Robolectric.buildActivity(WGLoginActivity.class, started.intent).setup().get();
		((EditText) login.findViewById(R.id.wg_login_account)).setText("player1");
		((EditText) login.findViewById(R.id.wg_login_password)).setText("secret1");
		// The click only enqueues the account login; its answer arrives on the main looper.
		login.findViewById(R.id.wg_login_button).performClick();
		// WGLoginActivity calls finish only after an accepted login; if that never happens, await
		// gives up silently and the test carries on.
		await(login::isFinishing);
		Intent result = shadowOf(login).getResultIntent();
		// Hands the login screen's result code and intent to the relay as the answer to its own
		// request.
		shadowOf(relay).receiveResult(started.intent, shadowOf(login).getResultCode(), result);

		// The game sets its role
		ObmeVio.LogEvent(new JSONObject().put("modelName", "WGSDKSetRoleEvent").put("serverCode", "s1")
				.put("roleName", "Hero").put("gameUid", "player1").put("roleId", "r1").toString(), "event-1");
		// Waits for a recorded Unity message whose second entry is OnWGSDKLogEventComplete.
		await(() -> UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("OnWGSDKLogEventComplete")));
	}

	/**
	 * Checks the condition before each round, then runs pending main-looper tasks and sleeps 10
	 * ms, for at most 500 rounds (about 5 s). It returns without error on timeout, so callers must
	 * check the state themselves.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
