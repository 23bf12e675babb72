package com.obmevio.android.api.services;

import com.obmevio.android.api.response.ApiResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Tag;

public interface EventService {
	/**
	 * Posts an event to event/{name}. The tag names the request in RequestCache (null: not kept).
	 */
	@FormUrlEncoded
	@POST("event/{name}")
	Call<ApiResponse> send(@Path("name") String name, @FieldMap Map<String, String> fields, @Tag String tag);
}
