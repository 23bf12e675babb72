/*
 * Retrofit declarations of the account endpoints. Each is a form-encoded POST relative to the base
 * URL that ApiServices chose when creating the service. Calls made from it pass through
 * ApiServices' interceptor.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** An empty gameCode or token is filled in by ApiServices. */
public interface AccountService {
	/**
	 * Sends only account and password; the token comes back in Data.accessToken.
	 */
	@FormUrlEncoded
	@POST("account/login")
	Call<ApiResponse> login(@Field("account") String account, @Field("password") String password);

	@FormUrlEncoded
	@POST("account/serverCode")
	Call<ApiResponse> getServerCode(@Field("gameCode") String gameCode, @Field("serverId") String serverId, @Field("accountId") String accountId);

	@FormUrlEncoded
	@POST("account/multiRoleServerCode")
	Call<ApiResponse> getMultiRoleServerCode(@Field("gameCode") String gameCode, @Field("serverId") String serverId, @Field("accountId") String accountId);

	@FormUrlEncoded
	@POST("account/userInfo")
	Call<ApiResponse> getUserInfo(@Field("gameCode") String gameCode, @Field("token") String token);

	/**
	 * listSID is sent as one form field, and the answer carries only status and message, hence
	 * BaseResponse.
	 */
	@FormUrlEncoded
	@POST("account/deviceIds")
	Call<BaseResponse> checkInDeviceIds(@Field("gameCode") String gameCode, @Field("token") String token, @Field("listSID") String listSID);
}
