/*
 * Drives in-app purchases as the page does: the tests call the bridge and read the
 * nativeAppInterface scripts the app sends back. StandInPaidSwitch decides whether a purchase flow
 * pays, and it is set unpaid before and after every test, so a paid setting never carries over to
 * the next test. Most tests first fetch offers as the page would. Each test then runs the main
 * loop with RunningApp.idle and cuts the JSON argument out of a sent call with
 * PageWebView.argumentOf.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.StandInPaidSwitch;
import com.welmevel.sup.android.billing.GoogleBillingServiceBase;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-app purchases (issue 5) as the page drives them through the bridge, against the Play Billing
 * stand-in: its catalogue gold_100 ($0.99), gold_500, gold_1200; purchases unpaid unless a test
 * sets it paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Call prefixes that argumentOf uses to locate each call's JSON argument, and that scriptsWith
     * uses to count the calls.
     */
    private static final String OFFERS = "nativeAppInterface.onNativeOffersReceived(";
    private static final String CANCELLED = "nativeAppInterface.onPaymentRequestCancelled(";
    private static final String DONE = "nativeAppInterface.onPaymentRequestDone(";
    private static final String REST_PURCHASE = "nativeAppInterface.logRestApiPurchaseEvent(";
    /**
     * A valid checkout needs both productID and invoiceID; one of the bad-input cases leaves the
     * invoiceID out.
     */
    private static final String CHECKOUT_GOLD_100 = "{\"productID\":\"gold_100\",\"invoiceID\":\"i1\"}";
    /**
     * Billing log text that appears only when a purchase flow was started and answered unpaid.
     */
    private static final String USER_CANCELLED = "stand-in store: user cancelled";

    @Before
    @After
    public void unpaidStore() {
        StandInPaidSwitch.set(false);
    }

    @Test
    public void offersAskedByThePageReachItWithTheStoresDetails_butNotFromTheBackground() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            fetchOffers(app);

            // gold_none is unknown to the store, so two of the three requested offers come back,
            // gold_100 first and gold_1200 second.
            List<String> sent = app.page().scriptsWith(OFFERS);
            assertEquals(1, sent.size());
            JSONArray offers = new JSONArray(PageWebView.argumentOf(sent.get(0), OFFERS));
            assertEquals(2, offers.length());
            JSONObject gold100 = offers.getJSONObject(0);
            assertEquals("gold_100", gold100.getString("productId"));
            assertEquals("$0.99", gold100.getString("price"));
            // 990000 micros is 0.99 at one million micros per currency unit.
            assertEquals(990000L, gold100.getLong("price_amount_micros"));
            assertEquals("USD", gold100.getString("price_currency_code"));
            assertEquals("gold_1200", offers.getJSONObject(1).getString("productId"));

            // A fetch made while stopped is dropped: after resuming and five seconds of main-loop
            // time, only the first answer exists.
            app.controller.pause().stop();
            fetchOffers(app);
            app.controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals("a request from the background is dropped, not queued", 1, app.page().scriptsWith(OFFERS).size());
        }
    }

    @Test
    public void checkoutOfAFetchedOfferStartsTheBillingFlow_andTheUnpaidAnswerReachesThePageAsCancelled() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            fetchOffers(app);
            // With the store unpaid, the started flow answers as a user cancellation, which the
            // page receives as onPaymentRequestCancelled.
            app.bridge().onCheckout(CHECKOUT_GOLD_100);
            RunningApp.idle();

            assertEquals(1, app.page().scriptsWith(CANCELLED).size());
            assertTrue("the stand-in's purchase flow answered", billingLogs().contains(USER_CANCELLED));
        }
    }

    @Test
    public void anUnknownOfferAndBadCheckoutJsonAreReportedAsCancelledWithoutABillingFlow() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            fetchOffers(app);
            // Each bad checkout yields one cancellation: an unknown product, JSON cut short, and a
            // missing invoiceID; the billing log shows that none of them started a flow.
            app.bridge().onCheckout("{\"productID\":\"gold_none\",\"invoiceID\":\"i2\"}");
            RunningApp.idle();
            assertEquals(1, app.page().scriptsWith(CANCELLED).size());

            app.bridge().onCheckout("{\"productID\":\"gold_100\"");
            RunningApp.idle();
            assertEquals(2, app.page().scriptsWith(CANCELLED).size());
            app.bridge().onCheckout("{\"productID\":\"gold_100\"}");
            RunningApp.idle();
            assertEquals("no invoice ID", 3, app.page().scriptsWith(CANCELLED).size());
            assertFalse("no billing flow was started", billingLogs().contains(USER_CANCELLED));
        }
    }

    @Test
    public void aPaidPurchaseReachesThePage_andItsValidationConsumesItAndLogsIt() throws Exception {
        // Set before launch so that the purchase made in this test is paid.
        StandInPaidSwitch.set(true);
        try (RunningApp app = RunningApp.launch("")) {
            fetchOffers(app);
            app.bridge().onCheckout(CHECKOUT_GOLD_100);
            RunningApp.idle();

            List<String> done = app.page().scriptsWith(DONE);
            assertEquals(1, done.size());
            JSONObject paid = new JSONObject(PageWebView.argumentOf(done.get(0), DONE));
            JSONObject purchase = paid.getJSONObject("json");
            assertEquals("gold_100", purchase.getString("productId"));
            String signature = paid.getString("signature");
            assertTrue(signature, signature.startsWith("stand-in-signature-"));

            String purchaseJson = purchase.toString();
            // The page sends back the purchase JSON as a string together with its signature, in
            // the same shape as onPaymentRequestDone delivered them.
            String receipt = new JSONObject().put("json", purchaseJson).put("signature", signature).toString();
            app.bridge().onNativePaymentValidated(receipt);
            RunningApp.idle();

            assertTrue("consumed", billingLogs().contains("onConsumeResponse: success"));
            String appsFlyer = logs("AppsFlyer");
            // Each pattern looks within the braces of the af_purchase event for revenue 0.99, USD
            // and the product ID; (?s) lets .* run across the joined log lines.
            assertTrue(appsFlyer, appsFlyer.matches("(?s).*Event sent: af_purchase \\{[^}]*af_revenue=0\\.99.*"));
            assertTrue(appsFlyer, appsFlyer.matches("(?s).*Event sent: af_purchase \\{[^}]*af_currency=USD.*"));
            assertTrue(appsFlyer, appsFlyer.matches("(?s).*Event sent: af_purchase \\{[^}]*af_content_id=gold_100.*"));
            assertTrue(appsFlyer, appsFlyer.contains("Event sent: bl_first_purchase"));

            // The REST purchase log carries the product, the currency, and the exact purchase JSON
            // as its receipt.
            List<String> rest = app.page().scriptsWith(REST_PURCHASE);
            assertEquals(1, rest.size());
            JSONObject detail = new JSONObject(PageWebView.argumentOf(rest.get(0), REST_PURCHASE));
            assertEquals("gold_100", detail.getString("productId"));
            assertEquals("USD", detail.getString("price_currency_code"));
            assertEquals(purchaseJson, detail.getString("receipt"));
        }
    }

    @Test
    public void anOwnedUnconsumedPurchaseIsReportedAgainOnceThePageIsReady() throws Exception {
        StandInPaidSwitch.set(true);
        try (RunningApp app = RunningApp.launch("")) {
            fetchOffers(app);
            app.bridge().onCheckout(CHECKOUT_GOLD_100);
            RunningApp.idle();
            String first = app.page().scriptsWith(DONE).get(0);

            // The purchase is never validated, so it stays owned and unconsumed; its second report
            // arrives asynchronously, so the loop sleeps and runs the main loop until it appears
            // or ten seconds pass.
            app.clientReady("game");
            long deadline = System.currentTimeMillis() + 10000;
            while (app.page().scriptsWith(DONE).size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                RunningApp.idle();
            }
            List<String> done = app.page().scriptsWith(DONE);
            assertEquals(2, done.size());
            // The repeated report carries the same purchase and signature as the first one.
            assertEquals(PageWebView.argumentOf(first, DONE), PageWebView.argumentOf(done.get(1), DONE));
        }
    }

    @Test
    public void requestsMadeBeforeTheClientIsReadyAreRetriedAfterTheirInterval_andCheckoutGivesUpAfterItsTries() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // After this restart the fetch is not answered at once: nothing arrives immediately,
            // but two seconds of main-loop time are enough for the retry to answer.
            app.controller.pause().stop().restart().resume();
            fetchOffers(app);
            assertEquals("the retry waits its interval", 0, app.page().scriptsWith(OFFERS).size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, app.page().scriptsWith(OFFERS).size());

            app.controller.pause().stop().restart().resume();
            // Five checkouts in a row give exactly one cancellation, and the illegal billing
            // client state is recorded to Crashlytics.
            for (int i = 0; i < 5; i++) {
                app.bridge().onCheckout(CHECKOUT_GOLD_100);
            }
            RunningApp.idle();
            assertEquals("the fifth try is past the policy's limit", 1, app.page().scriptsWith(CANCELLED).size());
            assertTrue(logs("FirebaseCrashlytics").contains("Illegal google billing client state"));
        }
    }

    @Test
    public void inAppPromoOpensThePagesShop() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // The promo call is answered by asking the page to open its in-app purchase shop.
            app.bridge().showInAppPromo();
            RunningApp.idle();

            assertEquals(1, app.page().scriptsWith("nativeAppInterface.openShopIAP();").size());
        }
    }

    /** The page asks for two known offers and one the store does not know. */
    private static void fetchOffers(RunningApp app) {
        // The country code US goes with the list, and gold_none exercises the path for products
        // the store does not know.
        app.bridge().getNativeOffers(new String[]{"gold_100", "gold_1200", "gold_none"}, "US");
        RunningApp.idle();
    }

    private static String billingLogs() {
        return logs(GoogleBillingServiceBase.class.getName());
    }

    private static String logs(String tag) {
        // Joining a tag's messages with newlines lets contains and the (?s) patterns search all of
        // them at once.
        return String.join("\n", RunningApp.logged(tag));
    }
}
