/*
 * Message and numeric code handed to event callbacks; for example, new EventError("no", 0) prints
 * as "EventError(0): no".
 */
package com.obmevio.android.event;

public class EventError {
	private final String message;
	private final int errorCode;

	public EventError(String message, int errorCode) {
		this.message = message;
		this.errorCode = errorCode;
	}
	public String getMessage() {
		return message;
	}
	public int getErrorCode() {
		return errorCode;
	}
	@Override
	public String toString() {
		return "EventError(" + errorCode + "): " + message;
	}
}
