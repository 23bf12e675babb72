/*
 * Retrofit form posts for guest accounts: a login by guest id, and a device-id check-in that sends
 * the game code, the token and a listSID string to guest/deviceIds.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GuestService {
	@FormUrlEncoded
	@POST("guest/login")
	Call<ApiResponse> login(@Field("guestId") String guestId);

	@FormUrlEncoded
	@POST("guest/deviceIds")
	Call<BaseResponse> checkInDeviceIds(@Field("gameCode") String gameCode, @Field("token") String token, @Field("listSID") String listSID);
}
