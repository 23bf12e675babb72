/*
 * A server answer whose data maps string keys to polls.
 */
package com.obmevio.android.api.response;

import java.util.Map;

public class PollResponse extends BaseResponse {
	private Map<String, PollData> data;

	public Map<String, PollData> getData() {
		return data;
	}
}
