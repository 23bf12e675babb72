package com.obmevio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts a ONE store flow for OneStoreBilling from an activity of its own ("requestCode" 1010:
 * purchase with "productId", "productType", "payload"; 1009: login) and hands the result back.
 */
public class ProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int requestCode = intent.getIntExtra("requestCode", 0);
		if (requestCode == 1010) {
			WGSDK.get().getOneStoreIapManager().launchPurchaseFlow(this, intent.getStringExtra("productId"),
					intent.getStringExtra("productType"), intent.getStringExtra("payload"));
		} else if (requestCode == 1009) {
			WGSDK.get().getOneStoreIapManager().launchLoginFlow(this);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WGSDK.get().getOneStoreIapManager().handleActivityResult(requestCode, resultCode, data);
		finish();
	}
}
