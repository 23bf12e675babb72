/*
 * Retrofit interface that fetches the settings resource for one game code and version.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.CdnResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CdnService {
	@GET("settings")
	Call<CdnResponse> getSettings(@Query("gameCode") String gameCode, @Query("version") String version);
}
