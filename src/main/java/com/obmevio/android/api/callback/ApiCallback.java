/*
 * Adapts Retrofit's Callback to a single success or failure call, folding the server's own status
 * into the failure path.
 */
package com.obmevio.android.api.callback;

import com.obmevio.android.api.response.BaseResponse;
import com.obmevio.android.event.EventError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * An HTTP error, an empty body or a BaseResponse whose status is not OK reaches onFailed.
 */
public abstract class ApiCallback<T> implements Callback<T> {
	public abstract void onSuccess(T data);
	public abstract void onFailed(EventError e);

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		T body = response.body();
		// A non-2xx answer or an empty body fails with the HTTP message and code.
		if (!response.isSuccessful() || body == null) {
			onFailed(new EventError(response.message(), response.code()));
		} else if (body instanceof BaseResponse && ((BaseResponse) body).getStatus() != BaseResponse.RESPONSE.OK.ordinal()) {
			// A BaseResponse body whose status is not OK.ordinal() (1) fails with the server's
			// message and status.
			BaseResponse base = (BaseResponse) body;
			onFailed(new EventError(base.getMessage(), base.getStatus()));
		} else {
			onSuccess(body);
		}
	}
	@Override
	public void onFailure(Call<T> call, Throwable t) {
		// A transport failure uses code -1, and String.valueOf turns a null message into "null".
		onFailed(new EventError(String.valueOf(t.getMessage()), -1));
	}
}
