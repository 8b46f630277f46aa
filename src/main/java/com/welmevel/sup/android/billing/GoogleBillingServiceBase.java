/*
 * Wraps the Play Billing client to load in-app offers, launch purchases, consume receipts and
 * watch purchase state, reporting results to the web layer through jsInterface. The class is
 * itself the listener for SKU, purchase, consume and purchase-query callbacks, so requests start
 * in one method and finish in those callbacks. Each request first checks that the client is
 * connected and ready; if not, checkAndPostDelay rebuilds the client and reposts the request on
 * the main thread under that request's own RetryPolicy, which is reset once a call gets through.
 * SKU details from the last offer query are kept for checkout, and owned purchases are polled on a
 * Timer until none is pending.
 */
package com.welmevel.sup.android.billing;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welmevel.sup.android.NativeOffersWaiter;
import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingServiceBase implements
        BillingService,
        PurchasesUpdatedListener,
        ConsumeResponseListener,
        PurchasesResponseListener,
        SkuDetailsResponseListener {

    private static final String DEBUG_TAG = GoogleBillingServiceBase.class.getName();

    /**
     * Sentinel returned by getBillingClientConnectionState when billingClient is null, kept apart
     * from the library's connection state values.
     */
    private static final int BILLING_CLIENT_NOT_INITIALIZED_CODE = -1;


    /**
     * Replaced by every initBillingClient call and set to null by endBillingClientConnection; null
     * is what counts as not initialized.
     */
    protected BillingClient billingClient;
    /**
     * Set by each successful onSkuDetailsResponse and read by getSkuDetails during checkout, so
     * checkout only finds offers loaded beforehand.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Non-null only while polling runs; starting and stopping both cancel any existing timer
     * first.
     */
    private Timer purchaseStatePollingTimer = null;

    /**
     * Arguments are the interval in seconds, then the maximum count: here a retry every 5 seconds,
     * up to 100 times. Each operation has its own policy, so failures of one do not use up
     * another's retries.
     */
    private final RetryPolicy connectionRetryPolicy = new RetryPolicy(5, 100);
    private final RetryPolicy consumeOwnedProductsRetryPolicy = new RetryPolicy(5, 100);
    private final RetryPolicy consumeProductRetryPolicy = new RetryPolicy(5, 10);
    private final RetryPolicy getOfferRetryPolicy = new RetryPolicy(2, 50);
    /**
     * Checkout gives up fastest, one second apart, and its onRetryFail cancels the payment in the
     * web layer.
     */
    private final RetryPolicy checkoutRetryPolicy = new RetryPolicy(1, 3);

    protected final SupMainActivity activity;
    protected final SupJavascriptInterface jsInterface;
    /**
     * Retries run on the main looper; onStop and onDestroy clear all pending ones with
     * removeCallbacksAndMessages(null).
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Stored by getNativeOffers and called from onSkuDetailsResponse; a later request replaces it,
     * so only the latest waiter hears back.
     */
    private NativeOffersWaiter nativeOffersWaiter;
    private final SupLogger logger;

    public GoogleBillingServiceBase(SupMainActivity activity, SupJavascriptInterface supJavascriptInterface, SupLogger logger) {
        this.activity = activity;

        this.jsInterface = supJavascriptInterface;
        this.logger = logger;
        // Connecting starts at construction, so an early request may still find the client
        // CONNECTING and go through the retry path.
        initBillingClient();
    }

    private String getBillingClientConnectionStateName() {
        return getBillingClientConnectionStateName(getBillingClientConnectionState());
    }

    private static String getBillingClientConnectionStateName(int connectionState) {
        switch (connectionState) {
            case BillingClient.ConnectionState.DISCONNECTED:
                return "DISCONNECTED";
            case BillingClient.ConnectionState.CONNECTING:
                return "CONNECTING";
            case BillingClient.ConnectionState.CONNECTED:
                return "CONNECTED";
            case BillingClient.ConnectionState.CLOSED:
                return "CLOSED";
            case BILLING_CLIENT_NOT_INITIALIZED_CODE:
                return "BILLING_CLIENT_NOT_INITIALIZED";
            default:
                return "UNKNOWN";
        }
    }

    private int getBillingClientConnectionState() {
        if (billingClient == null) return BILLING_CLIENT_NOT_INITIALIZED_CODE;
        return billingClient.getConnectionState();
    }

    private boolean isInitialized() {
        return getBillingClientConnectionState() != BILLING_CLIENT_NOT_INITIALIZED_CODE;
    }

    private boolean isConnected() {
        return getBillingClientConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    private boolean isConnecting() {
        return getBillingClientConnectionState() == BillingClient.ConnectionState.CONNECTING;
    }

    /**
     * Schedules another attempt of stuffToDo after the policy's interval, or records an
     * illegal-state exception and runs onRetryFail once the policy is used up. Unless called from
     * a connection callback or while a connection is in progress, the client is rebuilt first so
     * the retry has a fresh connection to wait on. Example with checkoutRetryPolicy (1 s, max 3):
     * calls at tryCount 0 to 3 each post a retry, and the fifth failing call, at tryCount 4,
     * cancels the payment.
     */
    private void checkAndPostDelay(Runnable stuffToDo, Runnable onRetryFail, RetryPolicy retryPolicy, String action, boolean callFromBillingSetupCallback) {
        if (!callFromBillingSetupCallback && !isConnecting()) {
            initBillingClient();
        }

        if (retryPolicy.hasExceed()) {
            activity.recordException(new GoogleBillingServiceIllegalStateException("Illegal google billing client state: " + getBillingClientConnectionStateName() + ", action: " + action));
            if (onRetryFail != null) {
                onRetryFail.run();
            }
        } else {
            retryPolicy.incrementTry();
            retryHandler.postDelayed(stuffToDo, retryPolicy.getTryIntervalMillis());
        }
    }

    @Override
    public void getNativeOffers(List<String> nativeOfferIDsArray, NativeOffersWaiter nativeOffersWaiter) {

        logger.d(DEBUG_TAG, "getNativeOffers: " + nativeOfferIDsArray);
        this.nativeOffersWaiter = nativeOffersWaiter;
        if (!isConnected() || !billingClient.isReady()) {
            checkAndPostDelay(
                    () -> getNativeOffers(nativeOfferIDsArray, nativeOffersWaiter),
                    null,
                    getOfferRetryPolicy,
                    "getNativeOffers",
                    false);
            return;
        }
        // Reset only after the connection check passes, so the count reflects consecutive deferred
        // attempts of this request.
        getOfferRetryPolicy.resetTryCount();
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(nativeOfferIDsArray).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsParams.build(), this);
    }

    /**
     * On a non-OK result the error is recorded and the waiter is never called. Products whose JSON
     * fails to parse are recorded and left out; the rest still reach the waiter.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.recordErrorMessage("GoogleBillingServiceBase | onPurchasesUpdated responseCode: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage());
            return;
        }

        logger.i(DEBUG_TAG, "onSkuDetailsResponse: success");
        this.skuDetailsList = skuDetailsList;

        List<JSONObject> products = new ArrayList<>();

        for (SkuDetails product : skuDetailsList) {
            String productData = product.getOriginalJson();
            try {
                JSONObject productObject = new JSONObject(productData);
                products.add(productObject);
                logger.i(DEBUG_TAG, "Available Product: " + productObject);
            } catch (JSONException e) {
                activity.recordException(e);
            }
        }
        nativeOffersWaiter.onNativeOffersReady(products);
    }

    @Override
    public String consumeTheProductOfReceipt(String receipt) {
        if (!isConnected() || !billingClient.isReady()) {
            checkAndPostDelay(
                    () -> consumeTheProductOfReceipt(receipt),
                    null,
                    consumeProductRetryPolicy,
                    "consumeTheProductOfReceipt",
                    false);
            // Null here means the consume was deferred; the retried call runs from retryHandler
            // and its return value is discarded.
            return null;
        }
        consumeProductRetryPolicy.resetTryCount();
        try {
            // Parsed twice because the receipt wraps the purchase JSON as a string under "json";
            // purchaseToken and productId come from the inner object.
            JSONObject purchaseData = new JSONObject(new JSONObject(receipt).getString("json"));
            String purchaseToken = purchaseData.getString("purchaseToken");
            String productId = purchaseData.getString("productId");

            logger.i(DEBUG_TAG, "consumeTheProductOfReceipt: productId: " + productId);
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            billingClient.consumeAsync(consumeParams, this);
            // The product ID is returned as soon as the consume is requested; its outcome arrives
            // later in onConsumeResponse, which records failures.
            return productId;
        } catch (JSONException e) {
            activity.recordException("consumeTheProductOfReceipt:", e);
            return null;
        }
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult,
                                  @NonNull String purchaseToken) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.recordErrorMessage("GoogleBillingServiceBase | onConsumeResponse responseCode: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage() + " token: " + purchaseToken);
            return;
        }
        logger.i(DEBUG_TAG, "onConsumeResponse: success");

    }

    @Override
    public void checkout(String offerID, String checkoutData) {
        logger.i(DEBUG_TAG, "checkout storeOfferID: " + offerID);
        if (!isConnected() || !billingClient.isReady()) {
            checkAndPostDelay(
                    () -> checkout(offerID, checkoutData),
                    jsInterface::onPaymentRequestCancelled,
                    checkoutRetryPolicy,
                    "checkoutRetryPolicy",
                    false);
            return;
        }
        checkoutRetryPolicy.resetTryCount();
        // Needs the offer from an earlier getNativeOffers; if it is absent the payment is
        // cancelled rather than retried.
        SkuDetails skuDetails = getSkuDetails(offerID);
        if (skuDetails == null) {
            activity.recordException(new MissingSkuDetailsException(offerID));
            jsInterface.onPaymentRequestCancelled();
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        billingClient.launchBillingFlow(activity, flowParams);
    }

    private static class MissingSkuDetailsException extends RuntimeException {
        public MissingSkuDetailsException(String offerID) {
            super("Missing SKU details. Product ID: " + offerID);
        }
    }

    private SkuDetails getSkuDetails(String skuName) {
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                if (skuDetails.getSku().equals(skuName)) {
                    return skuDetails;
                }
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        // Rebuilds only when onStop or onDestroy has nulled the client; an existing client, even a
        // disconnected one, is left to its own reconnect path.
        if (!isInitialized()) {
            initBillingClient();
        }
    }

    @Override
    public void onResume() {
        if (!isInitialized()) {
            initBillingClient();
        }
    }

    /**
     * Ending the connection also stops polling, and dropping queued retries keeps any of them from
     * rebuilding the client after the activity stops.
     */
    @Override
    public void onStop() {
        endBillingClientConnection();
        retryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        endBillingClientConnection();
        retryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void tryToConsumeOwnedProducts() {
        logger.i(DEBUG_TAG, "tryToConsumeOwnedProducts");
        // When connected, starts polling owned purchases; each PURCHASED one is passed to the web
        // layer by processOkBillingStatus.
        if (isConnected() && billingClient.isReady()) {
            consumeOwnedProductsRetryPolicy.resetTryCount();
            startPurchaseStatePolling();
        } else {
            checkAndPostDelay(
                    this::tryToConsumeOwnedProducts,
                    null,
                    consumeOwnedProductsRetryPolicy,
                    "tryToConsumeOwnedProducts",
                    false);
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.recordErrorMessage("GoogleBillingServiceBase | onQueryPurchasesResponse responseCode: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage());
            // A failed query ends polling; another tryToConsumeOwnedProducts call is needed to
            // start it again.
            stopPurchaseStatePolling();
        } else {
            logger.d(DEBUG_TAG, "onQueryPurchasesResponse | success");
            processOkBillingStatus(list, false);
        }
    }


    /**
     * Ends any previous client before building a new one, so only the newest client keeps a
     * connection. The listener set here routes purchase results to onPurchasesUpdated.
     */
    private void initBillingClient() {
        logger.i(DEBUG_TAG, "initBillingClient");
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = BillingClient.newBuilder(this.activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logger.i(DEBUG_TAG, "Billing client connection: billing service connection established " + "(state: " + getBillingClientConnectionStateName() + ")");
                    // Clearing the count on success gives later disconnects the full retry budget
                    // again.
                    connectionRetryPolicy.resetTryCount();
                } else {
                    logger.e(DEBUG_TAG, "Billing client connection failed " + "(state: " + getBillingClientConnectionStateName() + ")");
                    // Passes true so this path does not rebuild the client immediately; the posted
                    // runnable rebuilds it after the delay.
                    checkAndPostDelay(
                            () -> initBillingClient(),
                            null,
                            connectionRetryPolicy,
                            "onBillingSetupFinished",
                            true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logger.i(DEBUG_TAG, "Billing client connection: billing service disconnected " + "(state: " + getBillingClientConnectionStateName() + ")");
                checkAndPostDelay(
                        () -> initBillingClient(),
                        null,
                        connectionRetryPolicy,
                        "onBillingServiceDisconnected",
                        true);
            }
        });
    }

    /**
     * Leaves billingClient null, which isInitialized reads as not initialized.
     */
    private void endBillingClientConnection() {
        logger.i(DEBUG_TAG, "endBillingClientConnection");
        stopPurchaseStatePolling();
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }


    /**
     * OK hands purchases to processOkBillingStatus as a payment result; user cancellation and
     * every other code cancel the payment in the web layer, and only the non-cancel codes are
     * recorded as errors.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                logger.i(DEBUG_TAG, "onPurchasesUpdated: OK");
                logger.d(DEBUG_TAG, "onPurchasesUpdated | success");
                processOkBillingStatus(purchaseList, true);

                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                logger.i(DEBUG_TAG, "onPurchasesUpdated responseCode: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage());
                jsInterface.onPaymentRequestCancelled();
                break;
            default:
                activity.recordErrorMessage("GoogleBillingServiceBase | onPurchasesUpdated responseCode: " + billingResult.getResponseCode() + " message: " + billingResult.getDebugMessage());
                jsInterface.onPaymentRequestCancelled();
        }
    }

    /**
     * Sends each PURCHASED item's original JSON and signature to the web layer. If every item is
     * PURCHASED, including an empty list, polling stops; otherwise the web layer hears the payment
     * is unfinished and, only after a payment result, shows the pending-purchase popup, so polling
     * responses pass false to avoid a popup every 10 seconds.
     */
    private void processOkBillingStatus(List<Purchase> purchaseList, boolean isAfterPaymentResultCall) {
        logger.i(DEBUG_TAG, "processOkBillingStatus | isPaymentResult: " + isAfterPaymentResultCall);
        boolean allConsumablePurchaseFinished = true;
        for (Purchase purchase : purchaseList) {

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String purchaseData = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                logger.d(DEBUG_TAG, "purchase data : " + purchaseData);
                logger.d(DEBUG_TAG, "signature: " + signature);
                logger.d(DEBUG_TAG, "product IDs: " + purchase.getSkus());

                jsInterface.onPaymentRequestDone(purchaseData, signature);

            } else {
                allConsumablePurchaseFinished = false;
            }
        }

        if (allConsumablePurchaseFinished) {
            stopPurchaseStatePolling();
        } else {
            jsInterface.onPaymentRequestNotFinished();
            if (isAfterPaymentResultCall) {
                jsInterface.showPendingPurchasePopup();
            }
        }
    }

    private void startPurchaseStatePolling() {
        logger.i(DEBUG_TAG, "startPurchaseStatePolling");
        stopPurchaseStatePolling();
        purchaseStatePollingTimer = new Timer();
        TimerTask purchaseStatePollingTask = new TimerTask() {
            public void run() {
                // Runs on the Timer's own thread; when disconnected it rebuilds the client instead
                // of querying and tries again on the next tick.
                if (isConnected()) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, GoogleBillingServiceBase.this);
                } else {
                    initBillingClient();
                }
            }
        };
        long pollPeriodSeconds = 10;
        // First run at once, then every 10000 ms until stopPurchaseStatePolling cancels the timer.
        purchaseStatePollingTimer.schedule(purchaseStatePollingTask, 0, TimeUnit.MILLISECONDS.convert(pollPeriodSeconds, TimeUnit.SECONDS));
    }

    private void stopPurchaseStatePolling() {
        if (purchaseStatePollingTimer != null) {
            purchaseStatePollingTimer.cancel();
            purchaseStatePollingTimer = null;
        }
    }


    @Override
    public void showInAppPromo() {
        throw new UnsupportedOperationException("showInAppPromo is not supported");
    }

    /**
     * Counts consecutive deferred attempts of one operation, reset by callers once it gets
     * through; hasExceed turns true when more than maxNumTry retries have been posted.
     */
    private static class RetryPolicy {
        private final long tryIntervalMillis;
        private final int maxNumTry;
        private int tryCount = 0;

        /**
         * @param tryIntervalSec time interval between tries (in seconds)
         * @param maxNumTry      max number of tries
         */
        public RetryPolicy(int tryIntervalSec, int maxNumTry) {
            this.tryIntervalMillis = TimeUnit.MILLISECONDS.convert(tryIntervalSec, TimeUnit.SECONDS);
            this.maxNumTry = maxNumTry;
        }

        public void resetTryCount() {
            this.tryCount = 0;
        }

        public void incrementTry() {
            tryCount++;
        }

        public boolean hasExceed() {
            return tryCount > maxNumTry;
        }

        public long getTryIntervalMillis() {
            return tryIntervalMillis;
        }
    }

    private static class GoogleBillingServiceIllegalStateException extends IllegalStateException {

        public GoogleBillingServiceIllegalStateException(String message) {
            super(message);
        }
    }
}
