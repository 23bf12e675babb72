package com.obmevio.android.api.response;

/**
 * Status and message of every server answer. A status equal to RESPONSE.OK.ordinal() is success.
 */
public class BaseResponse {
	private int status;
	private String message;

	public int getStatus() {
		return status;
	}
	public String getMessage() {
		return message;
	}

	public enum RESPONSE {
		FAIL, OK
	}
}
