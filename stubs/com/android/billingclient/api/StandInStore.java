// Plain stand-in for Google Play Billing library 4, not the real library.
// Written from what GoogleBillingServiceBase calls; it talks to no store server.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in store's own state, shared by every BillingClient instance: a fixed catalogue
 * and the purchases owned until consumed. Package-private on purpose: only code in this
 * package (e.g. a test helper in src/test/java) can flip {@link #paid}.
 */
final class StandInStore {
    /** When false (the default) every billing flow ends with the user cancelling. */
    static volatile boolean paid = false;

    /** Paid purchases not yet consumed; guarded by itself. */
    static final List<Purchase> owned = new ArrayList<>();

    private static final String[] SKUS = {"gold_100", "gold_500", "gold_1200"};
    private static final long[] PRICE_MICROS = {990_000L, 4_990_000L, 9_990_000L};
    private static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<>();
    private static final AtomicLong ORDER_COUNTER = new AtomicLong();

    static {
        for (int i = 0; i < SKUS.length; i++) {
            String gold = SKUS[i].substring("gold_".length());
            JSONObject json = new JSONObject();
            put(json, "productId", SKUS[i]);
            put(json, "type", BillingClient.SkuType.INAPP);
            put(json, "price", String.format(Locale.US, "$%.2f", PRICE_MICROS[i] / 1_000_000.0));
            put(json, "price_amount_micros", PRICE_MICROS[i]);
            put(json, "price_currency_code", "USD");
            put(json, "title", gold + " Gold");
            put(json, "description", "A pack of " + gold + " gold.");
            CATALOGUE.put(SKUS[i], new SkuDetails(SKUS[i], json.toString()));
        }
    }

    private StandInStore() {
    }

    /** Details for the asked SKUs the catalogue knows, in the asked order; unknown IDs are left out. */
    static List<SkuDetails> details(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<>();
        if (!BillingClient.SkuType.INAPP.equals(type)) return found;
        for (String sku : skus) {
            SkuDetails details = CATALOGUE.get(sku);
            if (details != null) found.add(details);
        }
        return found;
    }

    /** Records a paid purchase of the SKU as owned and returns it. */
    static Purchase buy(String sku, String packageName) {
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        put(json, "orderId", "GPA.STAND-IN-" + ORDER_COUNTER.incrementAndGet());
        put(json, "packageName", packageName);
        put(json, "productId", sku);
        put(json, "purchaseTime", System.currentTimeMillis());
        put(json, "purchaseState", 0);
        put(json, "purchaseToken", token);
        put(json, "quantity", 1);
        put(json, "acknowledged", false);
        Purchase purchase = new Purchase(Purchase.PurchaseState.PURCHASED, sku, token,
                json.toString(), "stand-in-signature-" + token);
        synchronized (owned) {
            owned.add(purchase);
        }
        return purchase;
    }

    static List<Purchase> ownedPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    /** Removes the owned purchase with this token; false if none is owned. */
    static boolean consume(String purchaseToken) {
        synchronized (owned) {
            return owned.removeIf(p -> p.purchaseToken.equals(purchaseToken));
        }
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
