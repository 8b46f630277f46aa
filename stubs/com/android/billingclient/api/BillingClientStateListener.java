// Plain stand-in for Google Play Billing library 4, not the real library.
// Written from what GoogleBillingServiceBase calls; it talks to no store server.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
