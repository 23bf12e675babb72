package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiServices;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;

/**
 * An event posted to event/{name} with its fields, plus gameCode and token (filled by ApiServices).
 * A kept event (a payment) stays in WGSDK's request cache until the server has answered OK.
 */
public abstract class AppEvent {
	private final String name;
	private final boolean kept;
	private final Map<String, String> fields = new HashMap<>();

	/** @param pairs field names and values, alternating */
	protected AppEvent(String name, boolean kept, String... pairs) {
		this.name = name;
		this.kept = kept;
		fields.put("gameCode", "");
		fields.put("token", "");
		for (int i = 0; i < pairs.length; i += 2) {
			fields.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		}
	}

	protected Call<ApiResponse> call(String tag) {
		return ApiServices.get().getEventService().send(name, fields, tag);
	}

	public void execute(final EventCallback callback) {
		final String tag = kept ? UUID.randomUUID().toString() : null;
		Call<ApiResponse> call = call(tag);
		if (kept) {
			WGSDK.get().storeCache(call.request());
		}
		call.enqueue(new ApiCallback<ApiResponse>() {
			@Override
			public void onSuccess(ApiResponse data) {
				if (kept) {
					WGSDK.get().deleteCache(tag);
				}
				if (callback != null) {
					callback.onEventResponse(null);
				}
			}
			@Override
			public void onFailed(EventError e) {
				if (callback != null) {
					callback.onEventResponse(e);
				}
			}
		});
	}
}
