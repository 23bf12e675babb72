/*
 * Tests the ONE store purchase path from Unity. InitialPurchaseFlow opens a proxy activity, which
 * opens the store's screen. The test puts a purchase into PurchaseClient, signed with the pair
 * from key(), returns the store result, and checks what reaches the server and Unity. key() must
 * run before pay, and its public half must be passed to Init. Cases: a paid flow whose pay event
 * the server refuses, a bad signature, a cancel, and an owned purchase picked up by a later Init.
 */
package com.obmevio.unity;

import static com.obmevio.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.server.BackendServer;
import com.onestore.iap.api.PurchaseClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Replaced by each key() call; pay signs with its private half.
	 */
	static KeyPair keys;

	static String key() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The public key's X.509 encoding in base64, the form passed as publicKey to Init.
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	static Activity next(Activity a) throws Exception {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Builds and resumes the activity named by the next started intent, so a chain of screens
		// can be walked.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** The store now holds a paid purchase of id, signed well or badly. */
	static void pay(Activity a, String id, String payload, boolean good) throws Exception {
		String json = new JSONObject().put("orderId", "o-" + id).put("productId", id).put("purchaseTime", 1700000000123L)
				.put("purchaseId", "p-" + id).put("developerPayload", payload).toString();
		Signature s = Signature.getInstance("SHA512withRSA");
		s.initSign(keys.getPrivate());
		// A trailing space changes the signed bytes, so good=false yields a signature that does
		// not match the stored json.
		s.update((good ? json : json + " ").getBytes("UTF-8"));
		PurchaseClient.pay(a, "inapp", json, Base64.getEncoder().encodeToString(s.sign()));
	}

	/** Buys sku as Unity does, through ProxyActivity and the store's screen; good null: not paid. */
	static Activity buy(Activity g, String sku, Boolean good) throws Exception {
		ObmeVio.InitialPurchaseFlow(sku, "Gem", "TWD", "30", "inapp");
		await(() -> shadowOf(g).peekNextStartedActivity() != null);
		Activity proxy = next(g);
		Intent store = shadowOf(proxy).getNextStartedActivity();
		if (good != null) {
			// The developer payload the store was asked to carry is stored with the purchase.
			pay(g, sku, store.getStringExtra("devPayload"), good);
		}
		// The data intent is empty, so the outcome rests on what pay stored, or on nothing when
		// good is null.
		shadowOf(proxy).receiveResult(store, Activity.RESULT_OK, new Intent());
		return proxy;
	}

	static boolean paid() {
		return UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("OnWGSDKPurchaseCallback"));
	}

	static String progress(Activity g) {
		return ((TextView) g.findViewById(R.id.wg_progress_text)).getText().toString();
	}

	@Test
	public void paidFlowReachesUnity() throws Exception {
		Activity g = startGame(SETTINGS, key());
		BackendServer s = server();
		s.addAccount("p6", "pw", false);
		ObmeVio.Login("{\"wga\":\"p6\",\"wgp\":\"pw\"}");
		// Login opens the relay and then the login screen, prefilled from wga and wgp.
		Activity login = next(next(g));
		login.findViewById(R.id.wg_login_button).performClick();
		await(login::isFinishing);
		ObmeVio.SetBeforePurchaseCallback("b");
		ObmeVio.SetPurchaseCallback("p");
		// The server fails event/onestorePay with "down"; the finally block lifts this so that
		// later tests see a working server.
		s.refuse("event/onestorePay", "down");
		try {
			assertTrue(buy(g, "gem", true).isFinishing());
			await(PurchaseTest::paid);
			Map<String, String> f = s.last("event/onestorePayload").fields;
			// The payload registered before buying holds currency and amount as JSON, and
			// gameUserId is the logged-in uid.
			assertEquals("u-p6 gem {\"currency\":\"TWD\",\"amount\":\"30\"}",
					f.get("gameUserId") + " " + f.get("productId") + " " + f.get("developerPayload"));
			JSONObject b = message("OnWGSDKBeforePurchaseCallback");
			// purchaseTime 1700000000123 ms reaches Unity as 1700000000, whole seconds.
			assertEquals("o-gem gem 1700000000 b", b.get("orderId") + " " + b.get("productId") + " " + b.get("purchaseTime") + " " + b.get("callbackId"));
			f = s.last("event/onestorePay").fields;
			// The payload sent with the pay event must be one the server issued.
			assertTrue(s.payloads().containsKey(f.get("payload")));
			assertEquals("p-gem", f.get("purchaseId"));
			JSONObject p = message("OnWGSDKPurchaseCallback");
			// The refused pay event reaches Unity as "EventError(0): down", and the purchase stays
			// cached.
			assertEquals("EventError(0): down p", p.get("error") + " " + p.get("callbackId"));
			assertTrue(ObmeVio.HasPurchaseCache());
		} finally {
			s.refuse("event/onestorePay", null);
		}
	}

	@Test
	public void badSignatureUnpaidAndOwnedAtStart() throws Exception {
		String key = key();
		Activity g = startGame(SETTINGS, key);
		ObmeVio.SetBeforePurchaseCallback("b");
		ObmeVio.SetPurchaseCallback("p");
		buy(g, "gem", false);
		// A bad signature ends with a message in the progress text.
		await(() -> progress(g).equals("Signature information is invalid."));
		buy(g, "pearl", null);
		await(() -> progress(g).equals("Payment canceled by the user"));
		// Neither failure sent any message to Unity.
		assertTrue(UnityPlayer.messages.isEmpty());
		// A paid purchase is already in the store before the next Init, which must find and
		// process it.
		pay(g, "ruby", "x", true);
		ObmeVio.Init(new JSONObject().put("wggc", GAME).put("wggs", SECRET).put("publicKey", key).toString());
		ObmeVio.SetBeforePurchaseCallback("b2");
		ObmeVio.SetPurchaseCallback("p2");
		await(PurchaseTest::paid);
		JSONObject b = message("OnWGSDKBeforePurchaseCallback"), p = message("OnWGSDKPurchaseCallback");
		// The double space is an empty error: this pay event succeeded, so the cache ends empty.
		assertEquals("ruby b2  p2", b.get("productId") + " " + b.get("callbackId") + " " + p.get("error") + " " + p.get("callbackId"));
		assertEquals("p-ruby", server().last("event/onestorePay").fields.get("purchaseId"));
		assertFalse(ObmeVio.HasPurchaseCache());
	}
}
