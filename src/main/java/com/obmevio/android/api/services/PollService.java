/*
 * Retrofit interface that fetches the polls for one game code.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.PollResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PollService {
	@GET("polls")
	Call<PollResponse> getPolls(@Query("gameCode") String gameCode);
}
