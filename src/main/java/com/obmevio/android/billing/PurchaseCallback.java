package com.obmevio.android.billing;

import com.obmevio.android.event.EventError;

/** Hears the outcome of a purchase's pay event; error is null on success. */
public interface PurchaseCallback {
    void onLogPurchase(EventError error, PurchaseEx purchase);
}
