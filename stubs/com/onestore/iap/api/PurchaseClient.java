// Stand-in for the ONE store billing client. It answers unpaid (nothing owned, purchases end cancelled)
// unless a test called pay(). State: SharedPreferences "onestore_standin", key the signed JSON of a paid,
// unconsumed purchase, value "<type> <signature>". Answers are posted to the main looper.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PurchaseClient {
    private final Context context;
    private String purchaseProductId;
    private PurchaseFlowListener purchaseFlowListener;
    private LoginFlowListener loginFlowListener;

    /**
     * The public key is ignored, so no purchase signature is ever checked, unlike the real client.
     */
    public PurchaseClient(Context context, String publicKey) {
        this.context = context;
    }

    /** For tests only: the store now holds this paid purchase. Nothing in main code or the example may call it. */
    public static void pay(Context context, String productType, String purchaseJson, String signature) {
        new PurchaseData(purchaseJson, signature); // fails early on bad JSON
        prefs(context).edit().putString(purchaseJson, productType + " " + signature).apply();
    }

    /**
     * Only logs; the real call can send the user to install or update the store.
     */
    public static void launchUpdateOrInstallFlow(Activity activity) {
        Log.i("PurchaseClient", "launchUpdateOrInstallFlow: nothing to install");
    }

    /**
     * Always connects; the real client binds the store's service and can fail or disconnect.
     */
    public void connect(ServiceConnectionListener listener) {
        post(listener::onConnected);
    }

    /**
     * Does nothing; the real client unbinds the store's service here.
     */
    public void terminate() {
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        post(listener::onSuccess);
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<PurchaseData> owned = owned(productType, null);
        post(() -> listener.onSuccess(owned, productType));
    }

    /**
     * Always succeeds, even for a purchase the store does not hold.
     */
    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        prefs(context).edit().remove(purchaseData.getPurchaseData()).apply();
        post(() -> listener.onSuccess(purchaseData));
    }

    /**
     * Each detail holds only its asked id, with no price or title, and no store is asked.
     */
    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, QueryProductsListener listener) {
        List<ProductDetail> details = new ArrayList<>();
        for (String id : productIds) {
            details.add(new ProductDetail(id));
        }
        post(() -> listener.onSuccess(details));
    }

    /** Starts the store's payment screen; its result goes to handlePurchaseData. */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
            String productType, String devPayload, String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        purchaseProductId = productId;
        purchaseFlowListener = listener;
        activity.startActivityForResult(new Intent("com.onestore.iap.PAYMENT").putExtra("productId", productId)
                .putExtra("productName", productName).putExtra("productType", productType)
                .putExtra("devPayload", devPayload), requestCode);
    }

    /** Answers the purchase flow: the owned purchase of its product, else RESULT_USER_CANCELED. */
    public boolean handlePurchaseData(Intent data) {
        // The result intent is ignored; only purchases saved by pay() decide the answer.
        PurchaseFlowListener listener = purchaseFlowListener;
        if (listener == null) {
            return false;
        }
        purchaseFlowListener = null;
        List<PurchaseData> paid = owned(null, purchaseProductId);
        post(() -> {
            if (paid.isEmpty()) {
                listener.onError(IapResult.RESULT_USER_CANCELED);
            } else {
                listener.onSuccess(paid.get(0));
            }
        });
        return true;
    }

    /** Starts the store's login screen; its result goes to handleLoginData. */
    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        loginFlowListener = listener;
        activity.startActivityForResult(new Intent("com.onestore.iap.LOGIN"), requestCode);
    }

    /**
     * Always reports a successful login and ignores the intent.
     */
    public boolean handleLoginData(Intent data) {
        LoginFlowListener listener = loginFlowListener;
        if (listener == null) {
            return false;
        }
        loginFlowListener = null;
        post(listener::onSuccess);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("onestore_standin", Context.MODE_PRIVATE);
    }

    /** Owned purchases of this type and product id (null matches any). */
    private List<PurchaseData> owned(String productType, String productId) {
        List<PurchaseData> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            String[] value = String.valueOf(entry.getValue()).split(" ", 2);
            PurchaseData purchase = new PurchaseData(entry.getKey(), value[1]);
            if ((productType == null || productType.equalsIgnoreCase(value[0]))
                    && (productId == null || productId.equals(purchase.getProductId()))) {
                list.add(purchase);
            }
        }
        return list;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public interface ServiceConnectionListener {
        void onConnected();
        void onDisconnected();
        void onErrorNeedUpdateException();
    }

    /** The error answers shared by the listeners below. */
    public interface ErrorListener {
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
        void onError(IapResult result);
    }

    public interface BillingSupportedListener extends ErrorListener { void onSuccess(); }
    public interface QueryPurchaseListener extends ErrorListener { void onSuccess(List<PurchaseData> list, String productType); }
    public interface ConsumeListener extends ErrorListener { void onSuccess(PurchaseData purchaseData); }
    public interface QueryProductsListener extends ErrorListener { void onSuccess(List<ProductDetail> details); }
    public interface PurchaseFlowListener extends ErrorListener { void onSuccess(PurchaseData purchaseData); }
    public interface LoginFlowListener extends ErrorListener { void onSuccess(); }
}
