package com.obmevio.android.event;

import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;

/**
 * Asks the server for the payload of a ONE store purchase; the answer's data holds it.
 */
public class OneStorePayloadEvent extends AppEvent {
	public OneStorePayloadEvent(String productName, String developerPayload, String gameUserId, String productId) {
		super("onestorePayload", false, "productName", productName, "developerPayload", developerPayload,
				"gameUserId", gameUserId, "productId", productId);
	}

	public void execute(ApiCallback<ApiResponse> callback) {
		call(null).enqueue(callback);
	}
}
