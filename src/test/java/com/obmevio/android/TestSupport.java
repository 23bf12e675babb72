package com.obmevio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.obmevio.server.BackendServer;
import com.obmevio.unity.ObmeVio;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in server, a game started the way Unity starts it, a bounded wait. */
public final class TestSupport {
	public static final String GAME = "game1", SECRET = "secret1";
	/** Settings with every menu entry on; the share URL tells that they arrived. */
	public static final String SETTINGS = "{\"menu\":[1,1,1,1,1],\"facebookShareUrl\":\"https://example.com/share\"}";

	public static BackendServer server() {
		String url = RuntimeEnvironment.getApplication().getString(R.string.wg_api_url);
		return BackendServer.start(Uri.parse(url).getPort());
	}

	/** Serves the settings, puts a game activity in UnityPlayer.currentActivity and calls ObmeVio.Init. */
	public static Activity startGame(String settings, String publicKey) throws Exception {
		BackendServer server = server();
		server.clearRequests();
		server.setSettings(GAME, settings);
		UnityPlayer.messages.clear();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		ObmeVio.Init(new JSONObject().put("wggc", GAME).put("wggs", SECRET).put("publicKey", publicKey).toString());
		await(() -> WGSDK.get().getFacebookShareUrl() != null);
		return game;
	}

	public static Activity startGame() throws Exception {
		return startGame(SETTINGS, "");
	}

	/** Runs the main looper until done holds, for at most about five seconds. */
	public static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The last message Unity received under that method, or null. */
	public static JSONObject message(String method) throws Exception {
		synchronized (UnityPlayer.messages) {
			for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
				String[] m = UnityPlayer.messages.get(i);
				if (m[1].equals(method)) {
					return new JSONObject(m[2]);
				}
			}
		}
		return null;
	}
}
