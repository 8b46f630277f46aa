/*
 * Runs in-app purchases through the Play Store billing service, binding to it over AIDL when
 * constructed and storing the interface once the connection callback arrives. getNativeOffers
 * fetches product details, caches the raw detail strings in productList and passes the parsed
 * offers to the page; onCheckout later reads that cache to build the developer payload and
 * launches the purchase screen. The result comes back through onActivityResult, and successful
 * purchases, like owned ones found by tryToConsumeOwnedProducts, reach the page via
 * onPaymentRequestDone. consumeTheProductOfReceipt consumes a purchase and reports its price and
 * currency, again from productList, to analytics.
 */
package com.welmevel.sup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SupPurchaseManager {
    private static final String DEBUG_TAG = "Welmevel";
    /**
     * Tags the purchase screen launched by onCheckout so onActivityResult can tell its result
     * apart from other activity results.
     */
    private static final int PAYMENT_REQUEST_CODE = 123456789;

    /**
     * Null until onServiceConnected runs and again after a disconnect; the billing methods below
     * require the connection to be up when they are called.
     */
    private IInAppBillingService mService;
    private Bundle skuDetails = null;
    /**
     * Raw JSON detail strings from the last successful getNativeOffers. While null, checkout sends
     * only the invoice id and purchase logging reports a missing detail.
     */
    private ArrayList<String> productList = null;
    private MainActivity activity;
    private SupJavascriptInterface jsInterface;

    SupPurchaseManager(MainActivity activity, SupJavascriptInterface jsInterface) {
        this.activity = activity;
        this.jsInterface = jsInterface;

        // bindService returns at once; mService is set later, on the main thread, by mServiceConn.
        BindBillingService();
    }

    private void BindBillingService() {
        // The explicit package is needed because recent Android versions reject implicit service
        // intents in bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        String packageName = "com.android.vending";
        serviceIntent.setPackage(packageName);

        // A false result is only logged, and mService then stays null.
        Boolean result = activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (result) {
            Log.i(DEBUG_TAG, "Billing service was bind");
        } else {
            Log.e(DEBUG_TAG, "Billing service wasn't bind!");
        }
    }

    public void getNativeOffers(String[] productIds, String productType) {
        ArrayList<String> skuList = new ArrayList<>();
        Collections.addAll(skuList, productIds);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            String packageName = activity.getPackageName();
            // 3 is the billing API version passed to every billing call in this class; only the
            // inapp type is queried.
            skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            // Only code 0 reaches the page; codes 1 to 8 and unknown values are just logged, so
            // the page gets no offers call for them.
            switch (response) {
                case 0:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_OK");
                    // The cache is replaced on each OK response, so later lookups see only the
                    // products of the latest query.
                    productList = skuDetails.getStringArrayList("DETAILS_LIST");
                    ArrayList<JSONObject> nativeOffers = new ArrayList<>();

                    for (String product : productList) {
                        // A detail string that fails to parse is logged and left out, so the page
                        // may receive fewer offers than there were productIds.
                        try {
                            JSONObject object = new JSONObject(product);
                            nativeOffers.add(object);
                            Log.i(DEBUG_TAG, "Available Product: " + object);
                        } catch (JSONException e) {
                            Log.e(DEBUG_TAG, "JSONObject: " + e);
                        }
                    }
                    jsInterface.onNativeOffersReceived(nativeOffers);
                    break;
                case 1:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_USER_CANCELED");
                    break;
                case 2:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
                    break;
                case 3:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                    break;
                case 4:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                    break;
                case 5:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                    break;
                case 6:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ERROR");
                    break;
                case 7:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                    break;
                case 8:
                    Log.i(DEBUG_TAG, "getSkuDetails: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                    break;
                default:
                    Log.i(DEBUG_TAG, "getSkuDetails: invalid response");
                    break;
            }
        } catch (RemoteException ex){
            Log.e(DEBUG_TAG, "getOffers: App couldn't gather available products from play store.");
            ex.printStackTrace();
        }
    }

    private void onOwnedItemsReceived(Bundle ownedItems) {

        // Bundle.getInt yields 0 when the key is absent, so a bundle without a response code is
        // treated as success.
        int response = Integer.valueOf(ownedItems.getInt("RESPONSE_CODE"));
        if (response != 0) {
            Log.w(DEBUG_TAG, "onOwnedItemsReceived: response is not success.");
            return;
        }

        ArrayList<String> inAppPurchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> inAppSignaturesList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (inAppPurchaseDataList == null || inAppSignaturesList == null) {
            return;
        }

        // Purchase data and signatures are paired by index, so the two lists must share order and
        // length.
        for (int i = 0; i < inAppPurchaseDataList.size(); ++i) {
            final String purchaseData = inAppPurchaseDataList.get(i);
            final String signature = inAppSignaturesList.get(i);

            // Each purchase is forwarded as its own executor task; init copies the pair into the
            // Runnable's fields, which shadow the loop locals, and returns the same object for
            // submit.
            activity.executorService.submit(new Runnable() {
                String purchaseData;
                String signature;

                @Override
                public void run() {
                    jsInterface.onPaymentRequestDone(purchaseData, signature);
                }

                Runnable init(String purchaseData, String signature) {
                    this.purchaseData = purchaseData;
                    this.signature = signature;
                    return this;
                }
            }.init(purchaseData, signature));
        }
    }

    /**
     * The receipt is a JSON object whose json field holds purchase data with purchaseToken, which
     * names the purchase to consume, and productId, which selects the price for analytics. A
     * remote or JSON failure is printed and ends the method before logging, so no analytics event
     * is sent.
     */
    public void consumeTheProductOfReceipt(String receipt) {
        try {
            String json = new JSONObject(receipt).getString("json");
            JSONObject receiptJson = new JSONObject(json);
            String token = receiptJson.getString("purchaseToken");
            String productId = receiptJson.getString("productId");
            Log.i(DEBUG_TAG, "consumeTheProductOfReceipt: productId: " + productId);

            int response = mService.consumePurchase(3, activity.getPackageName(), token);
            // Analytics is logged after the consume call whatever response code it returns.
            logPurchase(productId);


        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs productList to hold this product's details; without them the activity's
     * HandleException receives the problem and no analytics event is sent.
     */
    private void logPurchase(String productId) throws JSONException {
        String product = getProductDetail(productId);
        if (product == null) {
            activity.HandleException(new Exception("productDetail is missing for productId: " + productId));
            return;
        }

        Float price = getProductPrice(product);
        String currency = getProductCurrency(product);

        SupAnalytics.getInstance().logPurchase(price, currency, productId);
    }

    /**
     * Returns the first cached detail string whose text contains productId anywhere, or null when
     * nothing matches or no offers were fetched.
     */
    private String getProductDetail(String productId) {
        if (productList != null) {
            for (String productDetail : productList) {
                if (productDetail.contains(productId)) {
                    return productDetail;
                }
            }
        }
        return null;
    }

    private String getProductCurrency(String productDetail) throws JSONException {
        JSONObject productJSON = new JSONObject(productDetail);
        return productJSON.getString("price_currency_code");
    }

    private Float getProductPrice(String productDetail) throws JSONException {
        JSONObject productJSON = new JSONObject(productDetail);
        // Prices come in millionths of the currency unit: 1990000 micros gives 1.99.
        return Float.valueOf(productJSON.getLong("price_amount_micros") / 1000000f);
    }

    /**
     * The payload is JSON with productID and invoiceID. The cached product detail, with invoiceID
     * added, becomes the developer payload of the buy intent; for code 0 the returned
     * PendingIntent opens the purchase screen, whose result returns through onActivityResult.
     */
    public void onCheckout(String payload) {

        try {
            JSONObject inAppRequest = new JSONObject(payload);
            String productId = inAppRequest.getString("productID");
            Log.i(DEBUG_TAG, "Purchase flow was started for product id: " + productId);

            String packageName = activity.getPackageName();
            // Stays {} when no cached detail matches, so the payload then carries only invoiceID.
            String purchaseDetail = "{}";

            if (productList != null) {
                for (String productDetail : productList) {
                    if (productDetail.contains(productId)) {
                        purchaseDetail = productDetail;
                        break;
                    }
                }
            }

            JSONObject purchaseDetailJson = new JSONObject(purchaseDetail);
            purchaseDetailJson.put("invoiceID", inAppRequest.getString("invoiceID"));

            Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, productId, "inapp", purchaseDetailJson.toString());
            int response = buyIntentBundle.getInt("RESPONSE_CODE");

            switch (response) {
                case 0:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_OK");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The empty Intent and zero flags add no fill-in data or flags to the sender's
                    // own intent.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PAYMENT_REQUEST_CODE, new Intent(), 0, 0, 0);
                    break;
                case 1:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_USER_CANCELED");
                    break;
                case 2:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
                    break;
                case 3:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
                    break;
                case 4:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
                    break;
                case 5:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                    break;
                case 6:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ERROR");
                    break;
                case 7:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                    break;
                case 8:
                    Log.i(DEBUG_TAG, "onCheckout: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                    break;
                default:
                    Log.i(DEBUG_TAG, "onCheckout: invalid response");
                    break;
            }
        } catch (RemoteException ex) {
            Log.e(DEBUG_TAG, "onCheckout: App couldn't start purchase. " + ex);
            ex.printStackTrace();
        } catch (IntentSender.SendIntentException ex) {
            Log.e(DEBUG_TAG, "onCheckout: An error occurred during startIntentSenderForResult" + ex);
            ex.printStackTrace();
        } catch (JSONException ex) {
            // A missing productID or invoiceID also lands here, before any billing call is made.
            Log.e(DEBUG_TAG, "onCheckout: Could not parse json payload" + ex);
        }
    }

    /**
     * data supplies the purchase JSON and its signature; on RESULT_OK the JSON is parsed only to
     * log the sku, and if parsing fails the page is not told. Cancellation is forwarded, and any
     * other result code is only logged.
     */
    private void onPaymentRequestResult(int resultCode, Intent data) {
        Log.i(DEBUG_TAG, "onActivityResult: called with PAYMENT_REQUEST_CODE");
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        switch (resultCode) {
            case Activity.RESULT_OK:
                Log.i(DEBUG_TAG, "onActivityResult: RESULT_OK");
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");
                    Log.i(DEBUG_TAG, "onActivityResult: RESULT_OK: You have bought the " + sku);

                    jsInterface.onPaymentRequestDone(purchaseData, signature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case Activity.RESULT_CANCELED:
                Log.i(DEBUG_TAG, "onActivityResult: RESULT_CANCELED:");
                jsInterface.onPaymentRequestCancelled();
                break;
            default:
                Log.i(DEBUG_TAG, "onActivityResult: unknown responseCode for PAYMENT_REQUEST_CODE");
                break;
        }
    }

    /**
     * getPurchases is a remote call, so it runs on the activity's executor; the null continuation
     * token starts from the beginning of the owned list.
     */
    public void tryToConsumeOwnedProducts() {

        activity.executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
                    onOwnedItemsReceived(ownedItems);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unbinding happens only while connected; after a disconnect mService is null and this does
     * nothing.
     */
    public void onDestroy() {
        if (mService != null) {
            activity.unbindService(mServiceConn);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYMENT_REQUEST_CODE) {
            onPaymentRequestResult(resultCode, data);
        }
    }

    /**
     * Sets and clears mService; after a disconnect it stays null until the system reconnects the
     * BIND_AUTO_CREATE binding.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(DEBUG_TAG, "ServiceConnection: billing service disconnected");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(DEBUG_TAG, "ServiceConnection: billing service connection established");
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
}
