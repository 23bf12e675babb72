package com.obmevio.android.home.gift;

/** The gift request a game reads, and setResult for its answer shown to the player. */
public interface GiftResultCallback {
	String getServerCode();
	String getRoleId();
	String getRoleName();
	String getGiftCode();
	void setResult(String result);
}
