/*
 * Wraps a ONE store PurchaseData and passes through its order id, product id, purchase time,
 * developer payload and purchase id. The purchase data is fixed at construction, while the product
 * detail starts null and is filled in later through setProductDetail.
 */
package com.obmevio.android.billing;

import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseData;

/** A store purchase with its product detail once that is known. */
public class PurchaseEx {
    private final PurchaseData data;
    private ProductDetail productDetail;

    public PurchaseEx(PurchaseData data) {
        this.data = data;
    }

    public String getOrderId() {
        return data.getOrderId();
    }

    public String getProductId() {
        return data.getProductId();
    }

    /** In milliseconds. */
    public long getPurchaseTime() {
        return data.getPurchaseTime();
    }

    public String getDeveloperPayload() {
        return data.getDeveloperPayload();
    }

    public String getPurchaseId() {
        return data.getPurchaseId();
    }

    public void setProductDetail(ProductDetail productDetail) {
        this.productDetail = productDetail;
    }
}
