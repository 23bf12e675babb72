package com.obmevio.android.billing;

import android.content.Intent;

/** An in-app purchase client, such as OneStoreBilling. */
public interface BillingService {
    void setBeforePurchaseCallback(BeforePurchaseCallback callback);

    void setPurchaseCallback(PurchaseCallback callback);

    void dispose();

    void buyProduct2(String productName, String gameUserId, String developerPayload, String productId, String productType);

    /** @return true when the result belonged to this service */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void onStop();
}
