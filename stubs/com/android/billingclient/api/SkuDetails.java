// Plain stand-in for Google Play Billing library 4, not the real library.
// Written from what GoogleBillingServiceBase calls; it talks to no store server.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String originalJson;

    SkuDetails(String sku, String originalJson) {
        this.sku = sku;
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }
}
