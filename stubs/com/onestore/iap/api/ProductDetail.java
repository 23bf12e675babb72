// Stand-in for the ONE store billing client's product detail.
package com.onestore.iap.api;

public class ProductDetail {
    private final String productId;

    public ProductDetail(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetail{" + productId + "}";
    }
}
