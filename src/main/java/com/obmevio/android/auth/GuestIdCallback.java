package com.obmevio.android.auth;

/** Receives the game's guest id after a guest-login click. */
public interface GuestIdCallback {
	void setGuestId(String guestId);
}
