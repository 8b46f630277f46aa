// Plain stand-in for Google Play Billing library 4, not the real library.
// Written from what GoogleBillingServiceBase calls; it talks to no store server.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * Local client of {@link StandInStore}. Every answer is posted to the main looper.
 */
public final class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    // Connection states as returned by getConnectionState().
    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        return new Builder();
    }

    public static final class Builder {
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("enablePendingPurchases() must be called");
            if (listener == null) throw new IllegalArgumentException("a PurchasesUpdatedListener must be set");
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (this) {
            // Play Billing answers a start on a closed client with SERVICE_DISCONNECTED and a
            // second start while connecting with DEVELOPER_ERROR; this stub instead restarts the
            // connection from any state, a closed one included.
            connectionState = ConnectionState.CONNECTING;
        }
        mainHandler.post(() -> {
            synchronized (this) {
                // endConnection() may have come first; a closed client stays closed.
                if (connectionState != ConnectionState.CONNECTING) return;
                connectionState = ConnectionState.CONNECTED;
            }
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public synchronized void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public synchronized boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public synchronized int getConnectionState() {
        return connectionState;
    }

    /**
     * Play Billing answers SERVICE_DISCONNECTED here until setup has finished; this stub answers
     * whatever the connection state, as do its consumeAsync, launchBillingFlow and
     * queryPurchasesAsync.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = StandInStore.details(params.skus, params.type);
        mainHandler.post(() -> listener.onSkuDetailsResponse(ok(), details));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        BillingResult result = StandInStore.consume(token)
                ? ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "stand-in store: no owned purchase has this token");
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    /** The user cancels unless StandInStore.paid is set; the launch itself always answers OK. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (StandInStore.paid) {
            Purchase purchase = StandInStore.buy(params.skuDetails.getSku(), activity.getPackageName());
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "stand-in store: user cancelled"), null));
        }
        return ok();
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = SkuType.INAPP.equals(skuType)
                ? StandInStore.ownedPurchases()
                : Collections.emptyList();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
