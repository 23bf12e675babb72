package com.obmevio.android.event;

public class LoginContinueEvent extends AppEvent {
	/** @param day the login day (yyyyMMdd), sent as the value */
	public LoginContinueEvent(String serverCode, String day) {
		this(serverCode, day, "");
	}
	public LoginContinueEvent(String serverCode, String value, String roleId) {
		super("loginContinue", false, "serverCode", serverCode, "value", value, "roleId", roleId);
	}
}
