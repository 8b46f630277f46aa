/*
 * Bridges native events into the web client by building JavaScript text and evaluating it in the
 * WebView. The scripts target the nativeAppInterface object that the page's iframe exposes under
 * hup. Most calls go through buildMethodCall, which guards the object path and wraps the call in a
 * try/catch function. evaluateJavascriptOnWebView then posts the script to the WebView's thread.
 * setWebView must come first: until then, and after cleanup, scripts are dropped silently and
 * result callbacks never fire. Arguments are spliced in as JavaScript source, so callers pass
 * literals such as quoted strings or JSON text.
 */
package com.welmevel.sup.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.welmevel.sup.android.sound.SoundError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SupJavascriptInterface {

    private static final String DEBUG_TAG = SupJavascriptInterface.class.getName();
    private static final String CLIENT_INTERFACE_OBJECT = "window.iframe.contentWindow.hup.nativeAppInterface";
    /**
     * Each && link must be truthy before the next one is read. A missing iframe, window, hup or
     * interface therefore ends the expression early, with no call and no error.
     */
    private static final String CLIENT_INTERFACE_OBJECT_SAFE = "window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.hup && window.iframe.contentWindow.hup.nativeAppInterface && " + CLIENT_INTERFACE_OBJECT;
    private static final String CLIENT_WINDOW = "window.iframe.contentWindow";
    private final SupMainActivity activity;
    private final SupLogger logger;
    private WebView webview;
    /**
     * Only onJavaException consults this flag here; until it is true, exceptions are not forwarded
     * to the page.
     */
    boolean isClientReady = false;

    SupJavascriptInterface(SupMainActivity activity, SupLogger logger) {
        this.activity = activity;
        this.logger = logger;
    }

    /**
     * Clearing webview makes any script already posted but not yet run skip evaluation, because
     * the posted runnable rereads this field.
     */
    public void cleanup() {
        isClientReady = false;
        webview = null;
    }

    public void setWebView(WebView webview) {
        this.webview = webview;
    }

    public boolean getIsClientReady() {
        return isClientReady;
    }

    /**
     * Example: method "onStart" with a null arg yields the guarded chain followed by
     * ".onStart();", prefixed with "return " and then wrapped. A non-null arg goes verbatim
     * between the parentheses. The call sits after the last && link, so it runs only when the
     * whole chain exists. A missing method on an existing interface throws a TypeError, which the
     * wrapper catches.
     */
    public static String buildMethodCall(String method, String arg) {
        String methodCall = CLIENT_INTERFACE_OBJECT_SAFE + "." + method;

        if (arg != null) {
            methodCall += "(" + arg + ");";
        } else {
            methodCall += "();";
        }

        String funcCall = "return " + methodCall;

        return wrapWithTryCatch(funcCall);
    }

    /**
     * The immediately invoked function makes the leading "return" legal and hands the call's value
     * back to evaluateJavascript. On error, the message goes to the console and then to
     * window.onException, or to the iframe's onException when the top window has none; the
     * function then returns nothing.
     */
    public static String wrapWithTryCatch(String funcCall) {
        // errors are logged and forwarded to the page's exception handler
        return "(function() { try {"
                        + funcCall + "  } catch (e) {"
                        + "    console.error(e.message);"
                        + "    if (window.onException) {"
                        + "      window.onException(new Error(e.message));"
                        + "    } else if (window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.onException) {"
                        + "      window.iframe.contentWindow.onException(new Error(e.message));"
                        + "    }"
                        + "  }"
                        + "})();";
    }

    public void callJSMethod(String method, String arg) {
        callJSMethod(method, arg, true, null);
    }

    /**
     * With wrap false, method is run as a complete script and arg is ignored.
     */
    public void callJSMethod(String method, String arg, boolean wrap, ValueCallback<String> resultCallback) {
        String script = wrap ? buildMethodCall(method, arg) : method;
        evaluateJavascriptOnWebView(script, resultCallback);
    }

    /**
     * The !! turns the guarded lookup into a boolean, and a broken chain yields false rather than
     * an error, so no try/catch is needed. The callback gets true only when the WebView reports
     * exactly the text "true".
     */
    public void doesJSSupportMethod(String method, ValueCallback<Boolean> resultCallback) {
        String methodCall = "!!(" + CLIENT_INTERFACE_OBJECT_SAFE + "." + method + ")";
        evaluateJavascriptOnWebView(methodCall, result -> resultCallback.onReceiveValue(result.equals("true")));
    }

    /**
     * Unlike buildMethodCall, this path is not guarded. A missing user or detail throws inside the
     * wrapper, goes to the page's onException handler, and leaves the callback with no object.
     * Keys come from the UserData field-name constants.
     */
    public void getUserData(ValueCallback<String> callback) {
        String funcCall = "var hup = window.iframe.contentWindow.hup;";
        funcCall += "var user = hup.user;";
        funcCall += "var userID = user.id;";
        funcCall += "var userName = user.details.username;";
        funcCall += "var userEmail = user.details.email;";
        funcCall += "var totalGold = user.getInventory().getAmount(hup.getMod().getPremiumCurrencyItemID());";
        funcCall += "var rank = user.getRank().getLevel();";
        funcCall += "var regDate = user.getRegisterDate();";
        funcCall += "return {" + UserData.USER_ID_FIELD_NAME + ": userID, " + UserData.USER_NAME_FIELD_NAME
                    + ": userName," + UserData.USER_EMAIL_FIELD_NAME + ": userEmail,"
                    + UserData.TOTAL_GOLD_FIELD_NAME + ": totalGold," + UserData.USER_RANK_FIELD_NAME
                    + ": rank," + UserData.USER_REGISTRATION_FIELD_NAME + ": regDate};";
        String script = wrapWithTryCatch(funcCall);

        evaluateJavascriptOnWebView(script, callback);
    }

    public void getClientLanguage(ValueCallback<String> callback) {
        // The callback receives the object serialized as JSON text, for example {"language":"de"}.
        String funcCall = "return {language: " + CLIENT_WINDOW + ".hup.config.userDataLocal.lang};";
        String script = wrapWithTryCatch(funcCall);
        evaluateJavascriptOnWebView(script, callback);
    }

    /**
     * Writes to localStorage of the document the script runs in, not through the interface object.
     * Keys and values go verbatim between single quotes, so they must not contain a single quote,
     * a backslash or a line break. An empty map evaluates an empty script.
     */
    public void setLocalStorageItems(Map<String, String> dataToStore) {
        StringBuilder script = new StringBuilder();
        // add items to script
        Set<Map.Entry<String, String>> entrySet = dataToStore.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            script.append("localStorage.setItem('").append(entry.getKey()).append("', '").append(entry.getValue()).append("');");
        }
        // (callback is null because the result doesn't matter)
        evaluateJavascriptOnWebView(script.toString(), null);
    }

    public void evaluateJavascriptOnWebView(String script, ValueCallback<String> resultCallback) {
        // The field is read once here to decide whether to post, and again inside the runnable,
        // because cleanup or setWebView may change it before the posted code runs. With no
        // WebView, nothing is posted and resultCallback is never called.
        WebView currentWebView = webview;
        if (currentWebView != null) {
            currentWebView.post(() -> {
                WebView postedWebView = webview;
                if (postedWebView != null) {
                    postedWebView.evaluateJavascript(script, resultCallback);
                }
            });
        }
    }

    public void callJSMethod(String method) {
        callJSMethod(method, null, true, null);
    }

    // methods called by java

    void onBackButtonDown() {
        callJSMethod("handleBackButtonClick", null);
    }

    void onNativeOffersReceived(List<JSONObject> offers) {
        // Joins each offer's JSON text with commas and no trailing comma. Two offers give
        // "[{...},{...}]", and an empty list gives "[]".
        StringBuilder arrayStr = new StringBuilder();
        arrayStr.append("[");
        for (int index = 0; index < offers.size(); index++) {
            arrayStr.append(offers.get(index));
            if (index != offers.size() - 1) {
                arrayStr.append(",");
            }
        }
        arrayStr.append("]");
        callJSMethod("onNativeOffersReceived", arrayStr.toString());
    }

    public void onPaymentRequestDone(String purchaseData, String signature) {
        // purchaseData must already be valid JSON text, since it becomes an object literal as
        // written; signature is placed between double quotes.
        callJSMethod("onPaymentRequestDone", "{json:" + purchaseData + ",signature:\"" + signature + "\"}");
    }

    public void onPaymentRequestCancelled() {
        callJSMethod("onPaymentRequestCancelled");
    }

    public void onPaymentRequestNotFinished() {
        callJSMethod("onPaymentRequestNotFinished");
    }

    public void showPendingPurchasePopup() {
        callJSMethod("showPendingPurchasePopup");
    }

    void checkAndUpdateFirebaseToken(String value) {
        // The token goes inside single quotes as a JavaScript string literal.
        callJSMethod("checkAndUpdateFirebaseToken", "'" + value + "'");
    }

    void onNotificationClicked(Map<String, String> pushNotificationData) {
        // The string form of mapToJson's result becomes the argument, so the page receives the
        // notification data as an object.
        callJSMethod("onNotificationClicked", activity.appContext.getUtils().mapToJson(pushNotificationData));
    }

    void onNotificationReceived(Map<String, String> pushNotificationData) {
        callJSMethod("onNotificationReceived", activity.appContext.getUtils().mapToJson(pushNotificationData));
    }

    public void openShopIAP() {
        callJSMethod("openShopIAP", null);
    }

    void onAppDataReceived(Map<String, String> notificationData) {
        callJSMethod("onAppDataReceived", activity.appContext.getUtils().mapToJson(notificationData));
    }

    /**
     * Records the throwable first, so it is logged natively even when the client is not ready and
     * the page is never told.
     */
    void onJavaException(Throwable e) {
        activity.recordException(e);
        onJavaException(e.getMessage(), e.getStackTrace());
    }

    void onJavaException(String message, StackTraceElement[] stackTrace) {
        if (!isClientReady) {
            return;
        }
        // keep the message inside the single-quoted JS string literal
        String safeMessage = String.valueOf(message).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The escaping above doubles backslashes before adding new ones, so the added escapes are
        // not doubled again. A null message becomes "null", and "it's" becomes it\'s.
        StringBuilder arg = new StringBuilder();
        arg.append("'---- android app exception ---- ").append(safeMessage).append(" ");

        // Stack frames follow the message, each followed by a space, all inside the one quoted
        // string.
        for (StackTraceElement element : stackTrace) {
            arg.append(element.toString()).append(" ");
        }

        arg.append("'");

        callJSMethod("onJavaException", arg.toString());
    }

    void onStart() {
        callJSMethod("onStart");
    }

    void onStop() {
        callJSMethod("onStop");
    }

    void onPause() {
        callJSMethod("onPause");
    }

    void onResume() {
        callJSMethod("onResume");
    }

    void onDestroy() {
        callJSMethod("onDestroy");
    }

    void onWindowFocusChanged(boolean hasFocus) {
        // Passes the boolean as a JavaScript literal, true or false, not as a string.
        callJSMethod("onWindowFocusChanged", String.valueOf(hasFocus));
    }

    /**
     * URL-encodes the message before placing it in the JSON, so "file not found" is sent as
     * "file+not+found". A null message makes encode throw a NullPointerException, which is caught
     * like the other failures, logged, and turned into a null result.
     */
    public String getSoundErrorData(int errorCode, String errorMessage) {
        try {
            errorMessage = URLEncoder.encode(errorMessage, "UTF-8");

            JSONObject errorObj = new JSONObject();
            errorObj.put("code", errorCode);
            errorObj.put("message", errorMessage);

            return errorObj.toString();
        } catch (RuntimeException | UnsupportedEncodingException | JSONException e) {
            logger.e(DEBUG_TAG, "sound error data creation failed", e);
            return null;
        }
    }

    public void onSoundError(SoundError errorCode, String errorMessage) {
        String soundErrorData = getSoundErrorData(errorCode.getValue(), errorMessage);
        // A null result means building the data failed, so no call reaches the page.
        if (soundErrorData != null) {
            callJSMethod("onSoundError", soundErrorData);
        }
    }

    public void onSoundEnd(String soundFile) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject quotes and escapes the file name, so any characters in it survive inside
            // the argument.
            json.put("soundFile", soundFile);
            callJSMethod("onSoundEnd", json.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    /**
     * Sent whenever the ad SDK reports a change; the page knows it may wait for these from the
     * hasRewardedAdAvailabilityChangeSupport option. Sends {available: true|false}.
     */
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        try {
            JSONObject json = new JSONObject();
            json.put("available", available);
            callJSMethod("onRewardedVideoAvailabilityChanged", json.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    /**
     * The answer to the page's isRewardedVideoAvailable. Sends {available: true|false}.
     */
    public void onRewardedVideoAvailable(boolean available) {
        try {
            JSONObject json = new JSONObject();
            json.put("available", available);
            callJSMethod("onRewardedVideoAvailable", json.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    /**
     * The answer to the page's getRewardedVideoPlacementInfo. The arrays run in parallel, and a null
     * reward name marks a placement the ad SDK does not know. Sends an object keyed by placement
     * name, e.g. {"main": {"rewardName": "Gold", "rewardAmount": 5}, "unknown": null}.
     */
    public void onRewardedVideoPlacementInfo(String[] placementNames, String[] rewardNames, int[] rewardAmounts) {
        try {
            JSONObject json = new JSONObject();
            // placementNames sets the loop length, so rewardNames and rewardAmounts must be at
            // least as long. A repeated placement name keeps only its last entry.
            for (int index = 0; index < placementNames.length; index++) {
                if (rewardNames[index] == null) {
                    json.put(placementNames[index], JSONObject.NULL);
                } else {
                    JSONObject placementInfo = new JSONObject();
                    placementInfo.put("rewardName", rewardNames[index]);
                    placementInfo.put("rewardAmount", rewardAmounts[index]);
                    json.put(placementNames[index], placementInfo);
                }
            }
            callJSMethod("onRewardedVideoPlacementInfo", json.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    /**
     * The answer to the page's areRewardedVideoPlacementsCapped. The arrays run in parallel. Sends
     * an object keyed by placement name, e.g. {"main": false, "bonus": true}.
     */
    public void onRewardedVideoPlacementsCapped(String[] placementNames, boolean[] capped) {
        try {
            JSONObject json = new JSONObject();
            // capped must be at least as long as placementNames; repeated names keep their last
            // value.
            for (int index = 0; index < placementNames.length; index++) {
                json.put(placementNames[index], capped[index]);
            }
            callJSMethod("onRewardedVideoPlacementsCapped", json.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    /**
     * Sends {placementName, rewardName, rewardAmount}.
     */
    public void onRewardedVideoAdRewarded(String placementName, String rewardName, int rewardAmount) {
        try {
            JSONObject json = new JSONObject();
            json.put("placementName", placementName);
            json.put("rewardName", rewardName);
            json.put("rewardAmount", rewardAmount);
            callJSMethod("onRewardedVideoAdRewarded", json.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    public void onRewardedVideoAdClosed() {
        callJSMethod("onRewardedVideoAdClosed");
    }

    /**
     * Sends {errorCode, message}; the code is the ad SDK's own.
     */
    public void onRewardedVideoAdShowFailed(int errorCode, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("errorCode", errorCode);
            json.put("message", message);
            callJSMethod("onRewardedVideoAdShowFailed", json.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    public void setPNAuthStatus(int authStatus) {
        // The status is sent as a numeric literal.
        callJSMethod("setPNAuthStatus", Integer.toString(authStatus));
    }

    public void logPurchaseCompleteEvent(String purchaseDataJsonString) {
        // Calls the page's logRestApiPurchaseEvent. The text is spliced in as source, so it must
        // be a valid JSON value.
        callJSMethod("logRestApiPurchaseEvent", purchaseDataJsonString);
    }
}
