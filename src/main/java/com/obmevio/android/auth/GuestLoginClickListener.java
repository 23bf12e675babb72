package com.obmevio.android.auth;

/** Set by a game that supplies its own guest id: it answers through the callback. */
public interface GuestLoginClickListener {
	void onClick(GuestIdCallback callback);
}
