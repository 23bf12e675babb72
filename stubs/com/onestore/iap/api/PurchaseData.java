// Stand-in for the ONE store billing client's purchase: the store's signed JSON and its signature.
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private final String json, signature;
    private final JSONObject fields;

    /** @param json keys orderId, productId, purchaseTime (ms), purchaseId, developerPayload */
    public PurchaseData(String json, String signature) {
        this.json = json;
        this.signature = signature;
        try {
            fields = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad purchase JSON: " + json, e);
        }
    }

    public String getOrderId() { return fields.optString("orderId"); }
    public String getProductId() { return fields.optString("productId"); }
    public long getPurchaseTime() { return fields.optLong("purchaseTime"); }
    public String getPurchaseId() { return fields.optString("purchaseId"); }
    public String getDeveloperPayload() { return fields.optString("developerPayload"); }
    public String getPurchaseData() { return json; }
    public String getSignature() { return signature; }

    @Override
    public String toString() {
        return json;
    }
}
