/*
 * Exposes native actions to the game's JavaScript through the WebView bridge. These cover
 * content-loaded and client-ready signals, minimizing, store offers, checkout and receipt
 * consumption, external links, push notifications, reloads and analytics calls. Each method
 * forwards to MainActivity, its managers, SupAnalytics or the user preferences. Most catch any
 * exception and report it back to the page through the web view manager's jsInterface instead of
 * letting it propagate.
 */
package com.welmevel.sup;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge methods run on the WebView's own background thread, not the UI thread, so every call
 * reaches the activity and managers off the main thread.
 */
class SupAndroidInterface {
    private MainActivity activity;
    private SupWebViewManager supWebViewManager;

    SupAndroidInterface(MainActivity activity, SupWebViewManager supWebViewManager) {
        this.activity = activity;
        this.supWebViewManager = supWebViewManager;
    }


    /**
     * The only bridge method without a catch block; any exception from the web view manager
     * propagates to the caller.
     */
    @JavascriptInterface
    public void onContentLoaded(){
        supWebViewManager.onWebViewContentLoaded();
    }

    @JavascriptInterface
    public void onClientReady(String gameID){
        try{
            activity.onClientReady(gameID);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    /**
     * Sends the whole task to the background without finishing the activity.
     */
    @JavascriptInterface
    public void minimize(){
        try{
            activity.moveTaskToBack(true);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void getNativeOffers(String[] itemCodes, String ccy){
        try{
            activity.supPurchaseManager.getNativeOffers(itemCodes, ccy);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void onCheckout(String itemCode){
        try{
            activity.supPurchaseManager.onCheckout(itemCode);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    /**
     * Consumes the purchase described by purchaseData once the page reports the payment as
     * validated.
     */
    @JavascriptInterface
    public void onNativePaymentValidated(String purchaseData){
        try{
            activity.supPurchaseManager.consumeTheProductOfReceipt(purchaseData);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void openExternalURL(String url){
        try{
            activity.openExternalURL(url);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }




    /**
     * Only JSONException is caught here. A malformed payload is reported to the page and printed,
     * while other exceptions from the notification manager propagate.
     */
    @JavascriptInterface
    public void showPushNotification(String jsonPayloadString){
        try{
            JSONObject jsonPayload = new JSONObject(jsonPayloadString);
            activity.supNotificationManager.showPushNotification(jsonPayload);
        }
        catch (JSONException e){
            supWebViewManager.jsInterface.onJavaException(e);
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void tryReload(){
        try{
            supWebViewManager.LoadURLWithDeepLinkToWebView();
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void logNewRegistration(String method){
        try{
            SupAnalytics.getInstance().logRegistration(method);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    /**
     * Overload for calls without a method; passes null to SupAnalytics.logRegistration.
     */
    @JavascriptInterface
    public void logNewRegistration(){
        try{
            SupAnalytics.getInstance().logRegistration(null);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }


    /**
     * eventValue arrives as a JSON string and is converted to a map by SupUtils.jsonStringToMap.
     * Any exception thrown while converting or logging is reported to the page.
     */
    @JavascriptInterface
    public void logEvent(String eventName, String eventValue){
        try{
            SupAnalytics.getInstance().logEvent(eventName, SupUtils.jsonStringToMap(eventValue));
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void logTutorialEvent(String tutorialEvent){
        try{
            SupAnalytics.getInstance().logTutorialEvent(tutorialEvent);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void logShopOpen(){
        try{
            SupAnalytics.getInstance().logShopOpen();
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }

    /**
     * Stores the game id in the user preferences before the page switches to another game.
     */
    @JavascriptInterface
    public void beforeLoadAnotherGame(String gameID){
        try{
            SupUserPreferences.getInstance().setLastAttemtedGameID(gameID);
        }
        catch (Exception e){
            supWebViewManager.jsInterface.onJavaException(e);
        }
    }
}
