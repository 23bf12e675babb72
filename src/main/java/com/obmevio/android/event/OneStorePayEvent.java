package com.obmevio.android.event;

/** A consumed ONE store purchase; kept in the request cache until the server has it. */
public class OneStorePayEvent extends AppEvent {
	public OneStorePayEvent(String payload, String purchaseId) {
		super("onestorePay", true, "payload", payload, "purchaseId", purchaseId);
	}
}
