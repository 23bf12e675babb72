/*
 * Holds the saved login and per-user flags in private SharedPreferences, writing with apply, which
 * updates the in-memory copy at once and the disk later. Because every getter reads the
 * preferences afresh, a login saved by saveLogin is visible to isLoggedIn straight away. The login
 * screen can register a one-shot GuestIdCallback, and saveLogin fires it for a token-less guest
 * login.
 */
package com.obmevio.android.auth.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.facebook.CallbackManager;
import com.obmevio.android.auth.GuestIdCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved login and the user's settings, kept in the SharedPreferences "wgsdk_user". The
 * server-code map and the polled ids are kept in memory only.
 */
public class UserContext {
	/**
	 * Keys of the three login values; logout removes only these, so multiRole, the purchase cache
	 * version and the device-id flag survive a logout.
	 */
	private static final String TYPE = "loginType", ID = "userId", TOKEN = "accessToken";

	private final SharedPreferences prefs;
	private final String fbId, lineId;
	private final CallbackManager callbackManager;
	private GuestIdCallback guestIdListener;
	/**
	 * Keys are string pairs; androidx Pair compares both parts in equals, so two pairs with equal
	 * strings share one entry.
	 */
	private Map<Pair<String, String>, String> serverCodeMap = new HashMap<>();
	private List<String> polledIds;

	public UserContext(Context context, String fbId, String lineId, CallbackManager callbackManager) {
		prefs = context.getSharedPreferences("wgsdk_user", Context.MODE_PRIVATE);
		this.fbId = fbId;
		this.lineId = lineId;
		this.callbackManager = callbackManager;
	}

	/**
	 * A guest login without a token is the game's answer to a guest click: it is handed once to
	 * the listener of setGuestIdListener, which the login screen sets.
	 */
	public void saveLogin(LoginType type, String userId, String token) {
		prefs.edit().putString(TYPE, type.name()).putString(ID, userId).putString(TOKEN, token).apply();
		if (type == LoginType.Guest && TextUtils.isEmpty(token) && guestIdListener != null) {
			// Cleared before it is called, so a saveLogin made from inside setGuestId cannot fire
			// the same listener again.
			GuestIdCallback listener = guestIdListener;
			guestIdListener = null;
			listener.setGuestId(userId);
		}
	}
	public void setGuestIdListener(GuestIdCallback listener) {
		guestIdListener = listener;
	}
	public boolean isLoggedIn() {
		// A saved type with a null or empty user id still counts as logged out.
		return getLoginType() != null && !TextUtils.isEmpty(getUserId());
	}
	public void logout() {
		prefs.edit().remove(TYPE).remove(ID).remove(TOKEN).apply();
	}
	public LoginType getLoginType() {
		String type = prefs.getString(TYPE, null);
		// valueOf throws for a stored name that matches no LoginType constant.
		return type == null ? null : LoginType.valueOf(type);
	}
	public String getUserId() {
		return prefs.getString(ID, null);
	}
	public String getAccessToken() {
		return prefs.getString(TOKEN, "");
	}

	public void setMultiRoleAccount(boolean multiRole) {
		prefs.edit().putBoolean("multiRole", multiRole).apply();
	}
	public boolean isMultiRoleAccount() {
		return prefs.getBoolean("multiRole", false);
	}
	public String getUserPic() {
		return prefs.getString("userPic", null);
	}
	public void removeBind(String id) {
		prefs.edit().remove("bind_" + id).apply();
	}
	public void setLoginContinueDate(String day) {
		prefs.edit().putString("loginContinueDate", day).apply();
	}

	public Map<Pair<String, String>, String> getServerCodeMap() {
		// Returns the live map, not a copy, so changes made through it show up here.
		return serverCodeMap;
	}
	public void setServerCodeMap(Map<Pair<String, String>, String> map) {
		// Copies the argument so later changes to the caller's map don't reach this one; null
		// gives an empty map, so putServerCode never meets a null map.
		serverCodeMap = map == null ? new HashMap<>() : new HashMap<>(map);
	}
	public void putServerCode(Pair<String, String> key, String code) {
		serverCodeMap.put(key, code);
	}

	public int getPurchaseCacheVersion() {
		return prefs.getInt("purchaseCacheVersion", 0);
	}
	public void setPurchaseCacheVersion(int version) {
		prefs.edit().putInt("purchaseCacheVersion", version).apply();
	}

	/** null until setPolledIds is called. */
	public List<String> getPolledIds() {
		return polledIds;
	}
	public void setPolledIds(List<String> ids) {
		polledIds = ids;
	}

	public boolean needCheckInDeviceIds() {
		// True until onDeviceIdsCheckedIn saves the flag; logout does not clear it.
		return !prefs.getBoolean("deviceIdsCheckedIn", false);
	}
	public void onDeviceIdsCheckedIn() {
		prefs.edit().putBoolean("deviceIdsCheckedIn", true).apply();
	}
}
