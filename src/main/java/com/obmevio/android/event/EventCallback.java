package com.obmevio.android.event;

public interface EventCallback {
	/** @param error null on success */
	void onEventResponse(EventError error);
}
