// Stand-in for Google Play billing: a paid product with its order id.
package com.brilenia.clubs.util.bill.util;

public class Purchase {
    private final String sku;
    private final String orderId;

    Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", " + orderId + ")";
    }
}
