/*
 * Game-side hook called when a gift is sent, with the request's callback.
 */
package com.obmevio.android.home.gift;

public interface GiftClickListener {
	void onSendClick(GiftResultCallback callback);
}
