package com.obmevio.android.billing;

import java.util.List;

/** Hears about owned purchases and consumes; responseCode 0 means success. */
public interface BeforePurchaseCallback {
    void onPurchasesUpdated(int responseCode, List<PurchaseEx> list);

    void onConsumeFinished(int responseCode, PurchaseEx purchaseEx);
}
