package com.welmevel.sup.android;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives the store's offers for a getNativeOffers request, one JSON object per product.
 */
public interface NativeOffersWaiter {
    void onNativeOffersReady(List<JSONObject> productList);
}
