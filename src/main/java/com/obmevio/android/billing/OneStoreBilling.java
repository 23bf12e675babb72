/*
 * Runs in-app billing through the ONE store IAP client: connecting, checking billing support,
 * restoring and consuming owned items, and buying new ones. The constructor connects the client;
 * the connected callback checks billing support, and a successful check queries both consumable
 * and subscription purchases. Consumables with a valid signature are consumed. Each successful
 * consume becomes the shared purchase field, whose product details are fetched and reported to the
 * server before the purchase callback runs. A purchase starts in buyProduct2, which asks the
 * server for a payload and starts ProxyActivity; results come back through handleActivityResult to
 * the listeners here, all of which drive the shared progressView.
 */
package com.obmevio.android.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.obmevio.android.ProxyActivity;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.OneStorePayEvent;
import com.obmevio.android.event.OneStorePayloadEvent;
import com.obmevio.android.widget.view.ProgressView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OneStoreBilling implements BillingService {
    /**
     * Shown before support checks, purchase queries, product queries and payload requests. It is
     * hidden on success or need-update, and switched to an error message on the other failures.
     */
    private ProgressView progressView;

    private PurchaseClient purchaseClient;

    /**
     * Used twice: to build the client, and to verify every purchase signature with SHA512withRSA.
     */
    private String publicKey;

    private Activity activity;

    /**
     * The purchase that was last consumed successfully. It is replaced on each consume success and
     * read later by the product-details listener and the consume error path, so it is null until
     * the first consume succeeds.
     */
    private PurchaseEx purchase;
    private PurchaseCallback purchaseCallback;
    private BeforePurchaseCallback beforePurchaseCallback;

    //缓存哪些引入消耗品
    private Set<String> pendingProductIds = new HashSet<String>();

    /**
     * Written by buyProduct2 and read by launchPurchaseFlow, so it holds the value from the most
     * recent buyProduct2 call, or null before any.
     */
    private String developerPayload;

    @Override
    public void setBeforePurchaseCallback(BeforePurchaseCallback beforePurchaseCallback) {
        this.beforePurchaseCallback = beforePurchaseCallback;
    }

    @Override
    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    /**
     * Reached only after the service connects. Success starts the restore of owned items as two
     * separate async queries, one for consumables and one for subscriptions, and both results
     * arrive at queryPurchaseListener.
     */
    private PurchaseClient.BillingSupportedListener billingSupportedListener = new PurchaseClient.BillingSupportedListener() {

        @Override
        public void onSuccess() {
            Log.d(WGSDK.TAG, "isBillingSupportedAsync onSuccess");
            progressView.hide();
            Log.d(WGSDK.TAG, "Load purchases");
            loadPurchases(IapEnum.ProductType.IN_APP);
            loadPurchases(IapEnum.ProductType.AUTO);
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onErrorRemoteException");
            // The progress view stays on the error message instead of hiding; no retry is made
            // here.
            progressView.showError(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onErrorSecurityException");
            progressView.showError(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onErrorNeedUpdateException");
            progressView.hide();
            // Hides the progress first, because the update flow takes over the screen and no
            // result comes back to this listener.
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(WGSDK.TAG, "isBillingSupportedAsync onError " + iapResult.getCode());

            // When login is needed, ProxyActivity starts with requestCode 1009 instead of an error
            // being shown; handleActivityResult routes that code to handleLoginData.
            if (IapResult.RESULT_NEED_LOGIN==iapResult) {
                progressView.hide();
                Intent intent = new Intent(activity, ProxyActivity.class);
                intent.putExtra("requestCode", 1009);
                activity.startActivity(intent);
            } else {
                progressView.showError(iapResult.getDescription());
            }
        }
    };

    /**
     * Requested only from the consume success path, for one product id, so only the first detail
     * is used.
     */
    private PurchaseClient.QueryProductsListener queryProductsListener = new PurchaseClient.QueryProductsListener() {

        @Override
        public void onSuccess(List<ProductDetail> productDetails) {

            Log.d(WGSDK.TAG, "queryProductsAsync onSuccess, " + productDetails.toString());

            progressView.hide();
            // On an empty list the purchase gets no product detail, but the server event and
            // callback below still run.
            if(productDetails.size()>0){
                purchase.setProductDetail(productDetails.get(0));
            }
            // Sends the purchase's payload and purchase id to the server. The purchase callback
            // runs with the event's error, whether or not one occurred, and reads the shared
            // purchase as it stands when the response arrives.
            new OneStorePayEvent(purchase.getDeveloperPayload(), purchase.getPurchaseId()).execute(new EventCallback() {
                @Override
                public void onEventResponse(EventError error) {
                    if(purchaseCallback!=null){
                        Log.d(WGSDK.TAG, "purchaseCallback");
                        purchaseCallback.onLogPurchase(error, purchase);
                    }
                }
            });
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "queryProductsAsync onErrorRemoteException");
            progressView.showError(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "queryProductsAsync onErrorSecurityException");
            progressView.showError(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "queryProductsAsync onErrorNeedUpdateException");
            progressView.hide();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(WGSDK.TAG, "queryProductsAsync onError " + iapResult.getCode());
            progressView.showError(iapResult.getDescription());
        }
    };

    /**
     * Dispatches on the product type string that the client echoes back, compared
     * case-insensitively. Any other type is ignored after the progress view is hidden.
     */
    private PurchaseClient.QueryPurchaseListener queryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {

        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            Log.d(WGSDK.TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
            progressView.hide();
            if(IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)){
                //消耗品
                handleInAppPurchases(purchaseDataList);
            }else if(IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)){
                //订阅
                handleAutoPurchases(purchaseDataList);
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onErrorRemoteException");
            progressView.showError(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onErrorSecurityException");
            progressView.showError(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onErrorNeedUpdateException");
            progressView.hide();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(WGSDK.TAG, "queryPurchasesAsync onError " + iapResult.getCode());
            progressView.showError(iapResult.getDescription());
        }
    };
    /**
     * Reached from restored consumables and from purchase-flow successes. Success chains into a
     * product-details query, which in turn triggers the server report.
     */
    private PurchaseClient.ConsumeListener consumeListener = new PurchaseClient.ConsumeListener() {

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(WGSDK.TAG, "consumeAsync onSuccess, " + purchaseData.toString());

            progressView.hide();
            // Replaces the shared purchase. The product-details reply reads this field only when
            // it arrives, so with several consumes in flight it reflects whichever succeeded last.
            purchase = new PurchaseEx(purchaseData);
            //查询已消耗商品的详细信息
            ArrayList<String> skus = new ArrayList<>();
            skus.add(purchaseData.getProductId());
            queryProductDetails(IapEnum.ProductType.IN_APP, skus);
            // The before-purchase callback gets code 0 right away, before the product details or
            // the server event have completed.
            if(beforePurchaseCallback != null){
                beforePurchaseCallback.onConsumeFinished(0, purchase);
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "consumeAsync onErrorRemoteException");
            progressView.showError(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "consumeAsync onErrorSecurityException");
            progressView.showError(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "consumeAsync onErrorNeedUpdateException");
            progressView.hide();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult iapResult) {

            Log.e(WGSDK.TAG, "consumeAsync onError " + iapResult.getCode());
            progressView.showError(iapResult.getDescription());
            // Reports the failure code together with the shared purchase, which is the previous
            // successful consume or null, not the item that failed to consume.
            if(beforePurchaseCallback != null){
                beforePurchaseCallback.onConsumeFinished(iapResult.getCode(), purchase);
            }
        }
    };

    /**
     * Receives the result once handleActivityResult passes request code 1010 to the client.
     */
    private PurchaseClient.PurchaseFlowListener purchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(WGSDK.TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            progressView.hide();

            // The signature over the raw purchase data must verify against the public key. On
            // failure nothing is consumed and the error message stays shown.
            if (!PurchaseVerifier.verify(publicKey, purchaseData.getPurchaseData(), purchaseData.getSignature(), "SHA512withRSA")) {
                Log.i(WGSDK.TAG, "Got a purchase: " + purchaseData + "; but signature is bad.");
                progressView.showError("Signature information is invalid.");
                return;
            }

            // Only ids recorded as consumables, by buyProduct2 or by the restore, are consumed;
            // other purchases get no further action here.
            if (pendingProductIds.contains(purchaseData.getProductId())) {
                consumeItem(purchaseData);
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onErrorRemoteException");
            progressView.showError(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onErrorSecurityException");
            progressView.showError(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onErrorNeedUpdateException");
            progressView.hide();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult iapResult) {

            Log.e(WGSDK.TAG, "launchPurchaseFlowAsync onError " + iapResult.getCode());
            progressView.showError(iapResult.getDescription());
        }
    };

    /**
     * Reached after handleActivityResult passes request code 1009 to the client. Success only
     * hides the progress view; no purchases are reloaded here.
     */
    private PurchaseClient.LoginFlowListener loginFlowListener = new PurchaseClient.LoginFlowListener() {

        @Override
        public void onSuccess() {
            Log.d(WGSDK.TAG, "launchLoginFlowAsync onSuccess");

            progressView.hide();
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onErrorRemoteException");
            progressView.showError(activity.getString(R.string.wgstring_not_remote_store));
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onErrorSecurityException");
            progressView.showError(activity.getString(R.string.wgstring_not_security_request));
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onErrorNeedUpdateException");
            progressView.hide();
            launchUpdateOrInstall();
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(WGSDK.TAG, "launchLoginFlowAsync onError " + iapResult.getCode());
            progressView.showError(iapResult.getDescription());
        }
    };

    /**
     * Listener fields are initialized before this body runs, so callbacks triggered by connect
     * already find them set.
     */
    public OneStoreBilling(Activity activity, String publicKey, ProgressView progressView) {
        Log.d(WGSDK.TAG, "Creating OneStore Billing Client.");

        this.activity = activity;
        this.publicKey = publicKey;
        this.progressView = progressView;

        this.purchaseClient = new PurchaseClient(activity, publicKey);
        this.purchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {

            @Override
            public void onConnected() {
                Log.d(WGSDK.TAG, "Service connected");
                checkBillingSupported();
            }

            @Override
            public void onDisconnected() {
                // Only logs; nothing here reconnects or clears state.
                Log.d(WGSDK.TAG, "Service disconnected");
            }

            @Override
            public void onErrorNeedUpdateException() {
                Log.e(WGSDK.TAG, "Service connect error");
                launchUpdateOrInstall();
            }
        });
    }

    /**
     * Ends the client session; the guard returns early when the client was never set.
     */
    @Override
    public void dispose() {
        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        this.purchaseClient.terminate();
    }

    /**
     * Runs from onConnected. Its listener decides between loading purchases, starting login,
     * updating the store, or showing an error.
     */
    private void checkBillingSupported() {
        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        progressView.show();
        purchaseClient.isBillingSupportedAsync(5, billingSupportedListener);
    }

    /**
     * 查询已购项目
     *
     * @param productType 包括消耗品，订阅
     */
    private void loadPurchases(IapEnum.ProductType productType) {
        Log.i(WGSDK.TAG, "loadPurchase() :: productType - " + productType.getType());
        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        progressView.show();
        // The result arrives at queryPurchaseListener together with the type string that was
        // passed here, which is how the listener tells consumables from subscriptions.
        purchaseClient.queryPurchasesAsync(5, productType.getType(), queryPurchaseListener);
    }

    /**
     * 记录已购消耗品，并消耗签名有效的项目。
     *
     * @param purchaseDataList 已购消耗品列表
     */
    private void handleInAppPurchases(List<PurchaseData> purchaseDataList) {
        Log.i(WGSDK.TAG, "onLoadPurchaseInApp, " + purchaseDataList.toString());
        // Every owned consumable id is recorded, even when its signature fails, so a later
        // purchase-flow success for that id is consumed. Only items with a valid signature are
        // consumed now, each as its own async request.
        for (PurchaseData purchaseData : purchaseDataList) {
            //所有的消耗品，进行保存稍后消耗
            pendingProductIds.add(purchaseData.getProductId());
            if (PurchaseVerifier.verify(publicKey, purchaseData.getPurchaseData(), purchaseData.getSignature(), "SHA512withRSA")) {
                consumeItem(purchaseData);
            }
        }
    }

    /**
     * 将已购订阅回调出去。
     *
     * @param purchaseDataList 已购订阅列表
     */
    private void handleAutoPurchases(List<PurchaseData> purchaseDataList) {
        Log.i(WGSDK.TAG, "onLoadPurchaseAuto, " + purchaseDataList.toString());
        // With no before-purchase callback set, owned subscriptions are not reported. Otherwise
        // all of them are wrapped and reported together with code 0, including an empty list.
        if(beforePurchaseCallback != null){
            List<PurchaseEx> list = new ArrayList<PurchaseEx>();
            for (PurchaseData purchaseData : purchaseDataList) {
                list.add(new PurchaseEx(purchaseData));
            }
            beforePurchaseCallback.onPurchasesUpdated(0, list);
        }
    }

    /**
     * 为购买的商品调用消耗 API。
     *
     * @param purchaseData 要消耗的购买数据
     */
    private void consumeItem(PurchaseData purchaseData) {
        Log.d(WGSDK.TAG, "consumeItem :: getProductId - " + purchaseData.getProductId() + " getPurchaseId - " + purchaseData.getPurchaseId());
        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        // Progress is not shown here; consumeListener hides it or shows an error when the consume
        // finishes.
        purchaseClient.consumeAsync(5, purchaseData, consumeListener);
    }

    /**
     * Lets the ONE store client install or update itself.
     */
    private void launchUpdateOrInstall() {
        // Static client call that works without a connected client, which is why the connect error
        // path can use it.
        PurchaseClient.launchUpdateOrInstallFlow(activity);
    }

    /**
     * 根据商品ID查询商品详细信息
     *
     * @param productType 包含消耗品， 订阅
     * @param productIds  商品ID列表
     */
    private void queryProductDetails(IapEnum.ProductType productType, ArrayList<String> productIds) {
        // Shown here and then hidden or turned into an error by queryProductsListener.
        progressView.show();

        purchaseClient.queryProductsAsync(5, productIds, productType.getType(), queryProductsListener);
    }

    /**
     * IAP API启动付款流程。
     *
     * @param activity    活动
     * @param productId   商品ID
     * @param productType 包含消耗品， 订阅
     * @param payload     服务器返回的Payload
     */
    public void launchPurchaseFlow(Activity activity, String productId, String productType, String payload) {
        // Passes both the server payload and the developerPayload stored by the last buyProduct2.
        // Request code 1010 must match the value that handleActivityResult routes to
        // handlePurchaseData.
        purchaseClient.launchPurchaseFlowAsync(5, activity, 1010
                , productId, "", productType, payload, this.developerPayload, false,purchaseFlowListener);
    }

    public void launchLoginFlow(Activity activity) {
        // Request code 1009 must match the branch in handleActivityResult that calls
        // handleLoginData.
        purchaseClient.launchLoginFlowAsync(5, activity, 1009, loginFlowListener);
    }

    @Override
    public void buyProduct2(String productName, String gameUserId, String developerPayload, final String productId, final String productType) {
        // Stored before the null check, so it is kept even when the method returns early.
        this.developerPayload = developerPayload;
        Log.d(WGSDK.TAG, "buyProduct() - productId: " + productId + " productType: "+productType);

        if (purchaseClient == null) {
            Log.d(WGSDK.TAG, "PurchaseClient is not initialized");
            return;
        }

        // Consumable ids are marked before the flow starts so that purchaseFlowListener consumes
        // them on success; subscription ids are never marked here.
        if(IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)){
            //所有的消耗品，进行保存稍后消耗
            pendingProductIds.add(productId);
        }

        progressView.show();
        // Asks the server for a payload. ProxyActivity starts only on success, carrying request
        // code 1010, the product and the returned payload.
        new OneStorePayloadEvent(productName, developerPayload, gameUserId, productId).execute(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                startProxyActivity((ApiResponse) data);
            }

            public void startProxyActivity(ApiResponse response){
                progressView.hide();
                Intent intent = new Intent(activity, ProxyActivity.class);
                intent.putExtra("requestCode", 1010);
                intent.putExtra("productId", productId);
                intent.putExtra("productType", productType);
                //我们传出去的Payload
                intent.putExtra("payload", response.getData().getPayload());
                activity.startActivity(intent);
            }

            @Override
            public void onFailed(EventError error) {
                // On failure no activity is started and the error message stays in the progress
                // view.
                progressView.showError(error.getMessage());
            }
        });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes each result by the request code used when its flow was launched; the client then
        // calls the matching listener.
        if (requestCode == 1010) {
            return purchaseClient.handlePurchaseData(data);
        } else if (requestCode == 1009) {
            return purchaseClient.handleLoginData(data);
        } else {
            // Any other request code is not handled here, so the method returns false.
            return false;
        }
    }

    /**
     * Nothing is released on stop; the client is ended only by dispose.
     */
    @Override
    public void onStop() {
    }
}
