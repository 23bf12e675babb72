/*
 * Robolectric tests that drive the SDK through the Unity-facing ObmeVio calls and through WGSDK,
 * against a BackendServer that records each request and can refuse a path. Tests read what was
 * sent with s.last(path) and s.requests(). They wait for async work with await on a condition, or
 * with settle, which drains the OkHttp dispatcher and the main looper. Settings JSON passed to
 * startGame shapes WGSDK's state for the checks that follow. Tests that refuse a path or change
 * polls restore it in a finally block.
 */
package com.obmevio.android;

import static com.obmevio.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.services.ApiServices;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.auth.user.LoginType;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.bind.BindResultCallback;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.server.BackendServer;
import com.obmevio.unity.ObmeVio;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Dispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	private final BackendServer s = server();

	@Test
	public void initReadsSettingsAndEnv() throws Exception {
		ObmeVio.UseDebug("True");
		// The checks below expect index 2, which lies past the two-entry menu, to count as
		// enabled.
		startGame("{\"menu\":[1,0],\"env\":\"x\",\"log\":true,\"policyVersion\":3,\"bulletin\":true,"
				+ "\"bulletinVersion\":4,\"facebookShareUrl\":\"u\"}", "");
		WGSDK w = WGSDK.get();
		assertTrue(s.last("settings").debug);
		assertTrue(w.isEnable(0) && !w.isEnable(1) && w.isEnable(2) && w.isEnableLog() && w.isBulletin());
		assertEquals(3, w.getPolicyVersion());
		assertEquals(4, w.getBulletinVersion());
		assertEquals("u", w.getFacebookShareUrl());
		// env is the md5 of "2.4.2." + SECRET + ".dev". The checks expect the settings request's
		// debug flag to be off here and on again after a plain startGame.
		startGame("{\"env\":\"" + StringUtils.md5("2.4.2." + SECRET + ".dev") + "\",\"facebookShareUrl\":\"u\"}", "");
		assertFalse(s.last("settings").debug);
		startGame();
		assertTrue(s.last("settings").debug);
	}

	@Test
	public void logEventSendsEachModel() throws Exception {
		startGame();
		String[] names = {"SetRole", "DeleteRole", "LevelUp", "LoginContinue", "Pay"};
		// sent[i] lists the fields model i must forward besides serverCode and roleId; an empty
		// entry means none.
		String[] sent = {"roleName gameUid", "", "value", "value", "roleName purchaseData signature"};
		for (int i = 0; i < 5; i++) {
			JSONObject p = new JSONObject().put("modelName", "WGSDK" + names[i] + "Event");
			for (String f : "serverCode roleId roleName gameUid value purchaseData signature".split(" ")) {
				// Every candidate field gets its own name plus the index, for example "value3" for
				// LoginContinue, so each forwarded value can be traced to its event.
				p.put(f, f + i);
			}
			assertFalse(log(p, "c" + i).has("error"));
			// Lower-cases the first letter of the name, so "LevelUp" gives "event/levelUp".
			Map<String, String> got = s.last("event/" + names[i].substring(0, 1).toLowerCase() + names[i].substring(1)).fields;
			assertEquals(GAME, got.get("gameCode"));
			for (String f : ("serverCode roleId " + sent[i]).trim().split(" ")) {
				assertEquals(f + i, got.get(f));
			}
		}
		WGSDK w = WGSDK.get();
		// Of the five events only SetRoleEvent's execute sets the role, so the role fields still
		// hold index 0 after the loop.
		assertEquals(Arrays.asList("serverCode0", "roleId0", "roleName0"), Arrays.asList(w.getServerCode(), w.getRoleId(), w.getRoleName()));
		s.refuse("event/levelUp", "no");
		try {
			JSONObject m = log(new JSONObject().put("modelName", "WGSDKLevelUpEvent"), "r");
			// A refused event reports the refusal text as both error and message, with status and
			// errCode 0.
			assertEquals("no no 0 0", m.get("error") + " " + m.get("message") + " " + m.get("status") + " " + m.get("errCode"));
		} finally {
			s.refuse("event/levelUp", null);
		}
	}

	@Test
	public void toServerCodeAsksOncePerPair() throws Exception {
		startGame("{\"cache\":{\"roleId\":{\"s0\":{\"a0\":\"c0\"}}},\"facebookShareUrl\":\"u\"}", "");
		// Before UseMultiRole the server id comes back as the code, with no request.
		assertEquals("s0", code("s0", "a0"));
		ObmeVio.UseMultiRole("");
		// An empty account id also returns the server id.
		assertEquals("s0", code("s0", ""));
		// Answered from the pair (s0, a0) seeded by the settings cache, so no request is made.
		assertEquals("c0", code("s0", "a0"));
		s.setServerCode("s1", "a1", "c1");
		assertEquals("c1", code("s1", "a1"));
		// The repeat uses the stored answer, so the list below has only one account/serverCode
		// request.
		assertEquals("c1", code("s1", "a1"));
		// A multi-role account switches lookups to account/multiRoleServerCode.
		WGSDK.get().getUserContext().setMultiRoleAccount(true);
		s.setServerCode("s2", "a1", "c2");
		assertEquals("c2", code("s2", "a1"));
		// An unknown pair fails with this message and still counts as a request.
		assertEquals("Server code not found.", code("s9", "a9"));
		assertEquals(Arrays.asList("settings", "account/serverCode", "account/multiRoleServerCode", "account/multiRoleServerCode"),
				s.requests().stream().map(r -> r.path).collect(Collectors.toList()));
	}

	@Test
	public void questionnaireShowsOnlyOpenUndonePoll() throws Exception {
		Activity game = startGame();
		s.setPolledIds("d");
		// Poll d is already done, and c's startDate equals the endDate that keeps o open, so c has
		// not opened yet; only o may show.
		s.setPolls("{\"d\":{\"id\":\"d\",\"triggerCode\":\"t2\",\"endDate\":4e9},\"c\":{\"id\":\"c\",\"triggerCode\":\"t3\","
				+ "\"startDate\":4e9,\"endDate\":5e9},\"o\":{\"id\":\"o\",\"triggerCode\":\"t1\",\"endDate\":4e9,\"url\":\"http://x/\"}}");
		try {
			for (String t : new String[] {"t2", "t3"}) {
				ObmeVio.ShowQuestionnaire(t);
				// settle lets any lookup finish before the check that no poll view was added.
				settle();
				assertNull(game.findViewById(R.id.wg_poll));
			}
			ObmeVio.ShowQuestionnaire("t1");
			await(() -> game.findViewById(R.id.wg_poll) != null);
			assertEquals(1, s.requests().stream().filter(r -> r.path.equals("account/userInfo")).count());
		} finally {
			s.setPolls("{}");
			s.setPolledIds();
		}
	}

	@Test
	public void deviceIdsCheckInUntilOk() throws Exception {
		startGame();
		ObmeVio.SetDeviceID(Adjust.getAdid());
		WGSDK w = WGSDK.get();
		w.getUserContext().saveLogin(LoginType.Account, "u1", "tok");
		// With account/deviceIds refused the check-in flag stays unset, so the guest report below
		// still sends.
		s.refuse("account/deviceIds", "no");
		try {
			w.reportDeviceIds(LoginType.Account);
			settle();
		} finally {
			s.refuse("account/deviceIds", null);
		}
		// The refused request still carried the saved login token.
		assertEquals("tok", s.last("account/deviceIds").fields.get("token"));
		w.reportDeviceIds(LoginType.Guest);
		settle();
		assertTrue(s.last("guest/deviceIds").fields.get("listSID").contains(Adjust.getAdid()));
		s.clearRequests();
		// After a check-in has succeeded, a further report sends nothing.
		w.reportDeviceIds(LoginType.Guest);
		settle();
		assertTrue(s.requests().isEmpty());
	}

	@Test
	public void loginContinueTimer() throws Exception {
		startGame();
		WGSDK w = WGSDK.get();
		List<Long> ticks = new ArrayList<>();
		Object[] r = {""};
		w.setLoginContinue(2);
		w.setOnTickListener(ticks::add);
		w.setLoginContinueCallback(e -> r[0] = e);
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		w.startLoginContinueTimer();
		l.idleFor(Duration.ofSeconds(3));
		// Without a login and a role the timer produces no ticks.
		assertTrue(ticks.isEmpty());
		w.getUserContext().saveLogin(LoginType.Guest, "g1", "t");
		w.setRoleInfo("s1", "r1", "n1");
		w.startLoginContinueTimer();
		l.idleFor(Duration.ofSeconds(2));
		// Ticks count seconds from 1; reaching the setLoginContinue value of 2 is expected to send
		// loginContinue, which the await below waits for.
		assertEquals(Arrays.asList(1L, 2L), ticks);
		await(() -> r[0] == null);
		Map<String, String> f = s.last("event/loginContinue").fields;
		assertEquals(Arrays.asList("s1", StringUtils.getTodayDate()), Arrays.asList(f.get("serverCode"), f.get("value")));
		w.startLoginContinueTimer();
		l.idleFor(Duration.ofSeconds(1));
		w.stopLoginContinueTimer();
		l.idleFor(Duration.ofSeconds(3));
		// The restart adds one tick before stop, and none arrive after it, giving three in all.
		assertEquals(3, ticks.size());
	}

	@Test
	public void requestLogHearsUrlAndBody() throws Exception {
		startGame();
		List<String> got = new ArrayList<>();
		WGSDK.get().setOnRequestListener(new OnRequestListener() {
			public void onRequest(String url) {
				got.add(url);
			}
			public void onResponse(String body) {
				got.add(body);
			}
		});
		log(new JSONObject().put("modelName", "WGSDKDeleteRoleEvent"), "d");
		// One URL and then one response body.
		await(() -> got.size() == 2);
		assertTrue(got.get(0).endsWith("/event/deleteRole"));
		assertTrue(got.get(1).contains("\"status\":1"));
	}

	@Test
	public void requestCacheKeepsPayUntilAnswered() throws Exception {
		startGame();
		JSONObject pay = new JSONObject().put("modelName", "WGSDKPayEvent").put("purchaseData", "d");
		String v1 = "{\"cache\":{\"purchase\":1},\"facebookShareUrl\":\"u\"}";
		ObmeVio.LogEvent(pay.toString(), "p");
		// Checked straight after LogEvent: AppEvent caches a kept request before enqueueing it, so
		// the cache is already filled.
		assertTrue(ObmeVio.HasPurchaseCache());
		await(() -> !ObmeVio.HasPurchaseCache());
		s.refuse("event/pay", "down");
		try {
			log(pay, "p");
			assertTrue(ObmeVio.HasPurchaseCache());
			// The first start with purchase cache version 1 is expected to drop the cached pay;
			// the second, with the same version, keeps the newly cached one.
			startGame(v1, "");
			assertFalse(ObmeVio.HasPurchaseCache());
			log(pay, "p");
			startGame(v1, "");
			assertTrue(ObmeVio.HasPurchaseCache());
			WGSDK.get().clearCache();
			assertFalse(ObmeVio.HasPurchaseCache());
			log(pay, "p");
		} finally {
			s.refuse("event/pay", null);
		}
		s.clearRequests();
		WGSDK.get().loadCache();
		// loadCache is expected to resend the cached pay now that the path is accepted, with its
		// original fields and gameCode.
		await(() -> !ObmeVio.HasPurchaseCache());
		Map<String, String> f = s.last("event/pay").fields;
		assertEquals(Arrays.asList("d", GAME), Arrays.asList(f.get("purchaseData"), f.get("gameCode")));
	}

	@Test
	public void bindIsHandedAndReplayed() throws Exception {
		startGame();
		List<Object> got = new ArrayList<>();
		ObmeVio.SetBindAccountListener((t, id, pic, cb) -> got.addAll(Arrays.asList(t, id, pic, cb)));
		BindResultCallback cb = new BindResultCallback() {};
		WGSDK w = WGSDK.get();
		w.onBindAccount("fb", "id1", "pic1", cb);
		// The replay uses the saved user picture in place of pic1, with the same callback.
		w.retryBind();
		w.removeCacheBind();
		// After removeCacheBind a replay still arrives, but with a null callback.
		w.retryBind();
		String pic = w.getUserContext().getUserPic();
		assertEquals(Arrays.asList("fb", "id1", "pic1", cb, "fb", "id1", pic, cb, "fb", "id1", pic, null), got);
	}

	private static JSONObject log(JSONObject p, String id) throws Exception {
		// Clears the message list first, so the await sees only this event's completion message,
		// whose callbackId must match id.
		UnityPlayer.messages.clear();
		ObmeVio.LogEvent(p.toString(), id);
		await(() -> !UnityPlayer.messages.isEmpty());
		JSONObject m = message("OnWGSDKLogEventComplete");
		assertEquals(id, m.get("callbackId"));
		return m;
	}

	private static String code(String serverId, String accountId) {
		String[] r = new String[1];
		// Both outcomes fill r[0], so the result is either the code or the error message.
		WGSDK.get().toServerCode(serverId, accountId, new ApiCallback<String>() {
			public void onSuccess(String c) {
				r[0] = c;
			}
			public void onFailed(EventError e) {
				r[0] = e.getMessage();
			}
		});
		await(() -> r[0] != null);
		return r[0];
	}

	/** Waits until no call is running and the main looper has run their callbacks. */
	private static void settle() {
		Dispatcher d = ApiServices.get().client().dispatcher();
		// Both counts are needed: a queued call is not yet running, and a finished call's callback
		// still waits on the main looper.
		await(() -> d.runningCallsCount() + d.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}
}
