/*
 * Bridges the web layer and the billing service: offer lookups, checkout requests, receipt
 * consumption and lifecycle events are forwarded to a lazily created BillingService. Offers
 * returned by the service are cached in productList, which later supplies price and currency for
 * checkout data and purchase analytics, so getNativeOffers must deliver a list before those
 * lookups find anything. Calls that start billing work are skipped while the activity is in the
 * background.
 */
package com.welmevel.sup.android;

import android.content.Intent;
import android.content.IntentSender;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.welmevel.sup.android.billing.BillingService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupPurchaseManager {

    private static final String DEBUG_TAG = SupPurchaseManager.class.getName();
    private final SupJavascriptInterface jsInterface;
    private final SupMainActivity activity;
    private final SupAnalytics supAnalytics;

    /**
     * Created on first use by getBillingService, so every public method, lifecycle ones included,
     * reaches the same instance.
     */
    private BillingService billingService = null;
    /**
     * Offer JSON objects from the last delivered getNativeOffers result; null until then, and
     * replaced as a whole by each new list.
     */
    private List<JSONObject> productList = null;
    private final SupResourceProvider supResourceProvider;


    SupPurchaseManager(SupMainActivity activity, SupAnalytics supAnalytics, SupJavascriptInterface jsInterface, SupResourceProvider supResourceProvider) {

        this.activity = activity;
        this.supAnalytics = supAnalytics;
        this.jsInterface = jsInterface;
        this.supResourceProvider = supResourceProvider;
    }

    private BillingService getBillingService() {
        if (billingService == null) {
            billingService = activity.createBillingService(jsInterface, activity.appContext.getLogger());
        }
        return billingService;
    }


    public void getNativeOffers(List<String> nativeOfferIDsArray, String countryId) {
        if (!activity.isInBackground()) {
            getBillingService().getNativeOffers(nativeOfferIDsArray, new NativeOffersWaiter() {

                @Override
                public void onNativeOffersReady(List<JSONObject> productList) {
                    // A null result leaves the previously cached list in place.
                    if (productList != null) {
                        SupPurchaseManager.this.productList = productList;
                        activity.onNativeOffersReceived(productList);
                    }
                }
            });
        }
    }

    public void consumeTheProductOfReceipt(String receipt) throws JSONException {
        // A null product ID means the consume was deferred for a retry or the receipt could not be
        // parsed, and then no purchase is logged here.
        String productId = getBillingService().consumeTheProductOfReceipt(receipt);
        if (productId != null) {
            logPurchase(productId, receipt);
        }
    }

    /**
     * Reports price, currency and product ID to analytics and, when the REST API is enabled, sends
     * the product detail plus the inner receipt JSON to the web layer. The product must be in
     * productList; otherwise the missing detail goes to the activity's exception handler.
     */
    private void logPurchase(String productId, String receipt) throws JSONException {
        JSONObject productDetail = getProductDetail(productId);
        if (productDetail != null) {
            float productPrice = getProductPrice(productDetail);
            String productCurrency = getProductCurrency(productDetail);

            supAnalytics.logPurchase(productPrice, productCurrency, productId);
            if (supResourceProvider.hasRestApiEnabled()) {
                // send the original receipt downstream
                String originalReceipt = new JSONObject(receipt).getString("json");
                productDetail.put("receipt", originalReceipt);
                // Overwrites the store's own "price" entry with the numeric price in currency
                // units.
                productDetail.put("price", productPrice);
                jsInterface.logPurchaseCompleteEvent(productDetail.toString());
            }
        } else {
            activity.handleException(new Exception("productDetail is missing for productId: " + productId));
        }
    }

    /**
     * Linear search by "productId" returning the first match, or null when nothing is cached or
     * nothing matches; an entry lacking "productId" throws JSONException.
     */
    private JSONObject getProductDetail(String productId) throws JSONException {
        if (productList != null) {
            for (JSONObject product : productList) {
                if (product.getString("productId").equals(productId)) {
                    return product;
                }
            }
        }
        return null;
    }

    private String getProductCurrency(JSONObject productDetail) throws JSONException {
        return productDetail.getString("price_currency_code");
    }

    /**
     * Converts micros to currency units, for example 1990000 micros becomes 1.99.
     */
    private float getProductPrice(JSONObject productDetail) throws JSONException {
        return getProductPriceMicros(productDetail) / 1000000f;
    }

    private long getProductPriceMicros(JSONObject productDetail) throws JSONException {
        return productDetail.getLong("price_amount_micros");
    }

    /**
     * invoiceData must be JSON with "productID" and "invoiceID"; a missing key or a billing
     * failure is recorded and reported to the web layer as a cancelled payment.
     */
    public void onCheckout(String invoiceData) {
        // get the requested offer ID
        try {
            JSONObject requestData = new JSONObject(invoiceData);

            String offerID = requestData.getString("productID");

            activity.appContext.getLogger().i(DEBUG_TAG, "Purchase flow was started for product id: " + offerID);
            // create the necessary data structure for checkout
            JSONObject checkoutData = new JSONObject();
            // Price fields are added only when the offer is in the cached list; if it is not,
            // checkout still proceeds with just the invoice ID.
            if (productList != null) {
                for (JSONObject product : productList) {
                    if (product.getString("productId").equals(offerID)) {
                        long priceMicros = getProductPriceMicros(product);
                        String priceCurrency = getProductCurrency(product);
                        checkoutData.put("price_amount_micros", priceMicros);
                        checkoutData.put("price_currency_code", priceCurrency);
                        break;
                    }
                }
            }
            checkoutData.put("invoiceID", requestData.getString("invoiceID"));
            getBillingService().checkout(offerID, checkoutData.toString());
        } catch (RemoteException | IntentSender.SendIntentException | JSONException e) {
            activity.recordException(e);
            jsInterface.onPaymentRequestCancelled();
        }
    }

    public void tryToConsumeOwnedProducts() {
        if (activity.isInBackground()) return;
        getBillingService().tryToConsumeOwnedProducts();
    }

    public void onStart() {
        getBillingService().onStart();
    }

    public void onResume() {
        getBillingService().onResume();
    }

    public void onStop() {
        getBillingService().onStop();
    }

    public void onDestroy() {
        getBillingService().onDestroy();
    }

    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 @Nullable Intent data) {
        getBillingService().onActivityResult(requestCode, resultCode, data);
    }

    public void showInAppPromo() {
        if (!activity.isInBackground()) {
            getBillingService().showInAppPromo();
        }
    }

}
