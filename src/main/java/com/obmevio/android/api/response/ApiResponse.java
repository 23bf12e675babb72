/*
 * Holds a Gson-parsed server answer, with the payload in Data. It is made Parcelable by writing
 * the whole object as one JSON string and parsing it back, so Data's fields cross intents without
 * per-field parcel code.
 */
package com.obmevio.android.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * Answer of the login, user, server-code and payload calls. Parcelled as its Gson JSON.
 */
public class ApiResponse extends BaseResponse implements Parcelable {
	private Data data;

	public Data getData() {
		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Gson includes the inherited status and message; flags are ignored.
		dest.writeString(new Gson().toJson(this));
	}

	public static final Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {
		@Override
		public ApiResponse createFromParcel(Parcel in) {
			// Reads back the single string written by writeToParcel, so the two methods must stay
			// in step.
			return new Gson().fromJson(in.readString(), ApiResponse.class);
		}
		@Override
		public ApiResponse[] newArray(int size) {
			return new ApiResponse[size];
		}
	};

	/**
	 * Gson fills these fields by name from the answer's "data" object; any missing key stays null
	 * or false.
	 */
	public static class Data {
		private String platformUid;
		private String type;
		private boolean playedGame;
		private boolean firstLogin;
		private String accessToken;
		private String refreshToken;
		private boolean multiRole;
		private String serverCode;
		private List<String> polledIds;
		private String payload;

		public String getPlatformUid() {
			return platformUid;
		}
		/** "account" or "guest" */
		public String getType() {
			return type;
		}
		public boolean isPlayedGame() {
			return playedGame;
		}
		public boolean isFirstLogin() {
			return firstLogin;
		}
		public String getAccessToken() {
			return accessToken;
		}
		public String getRefreshToken() {
			return refreshToken;
		}
		public boolean isMultiRole() {
			return multiRole;
		}
		public String getServerCode() {
			return serverCode;
		}
		public List<String> getPolledIds() {
			return polledIds;
		}
		public String getPayload() {
			return payload;
		}
	}
}
