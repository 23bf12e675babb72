package com.obmevio.android.event;

/** Kept in the request cache until the server has it. */
public class PayEvent extends AppEvent {
	public PayEvent(String serverCode, String roleName, String purchaseData, String signature, String roleId) {
		super("pay", true, "serverCode", serverCode, "roleName", roleName, "purchaseData", purchaseData,
				"signature", signature, "roleId", roleId);
	}
}
