/*
 * Sends native events into the web page held by a WebView by building JavaScript snippets that
 * call functions on the client interface object inside the page's iframe. Each public method picks
 * a function name and formats its argument as JavaScript source text; callJSMethod wraps it in an
 * existence check and posts it to the WebView's thread for evaluation. A missing function produces
 * a console warning and an Error passed to whichever onException handler the page defines. Only
 * onJavaException reads isClientReady; every other call is posted regardless of it.
 */
package com.welmevel.sup;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class SupJavascriptInterface {

    private static final String CLIENT_INTERFACE_OBJECT = "window.iframe.contentWindow.hup.nativeAppInterface";
    private static final String CLIENT_WINDOW = "window.iframe.contentWindow";
    private WebView webview;
    Boolean isClientReady = false;

    SupJavascriptInterface(WebView webview) {
        this.webview = webview;
    }

    /**
     * Returns a guarded call: for example onStop with a null argument gives
     * if(<interface>.onStop){<interface>.onStop();} else {warning code}. The argument is inserted
     * verbatim, so callers must pass valid JavaScript source.
     */
    private String buildMethodCall (String methodName, String argument) {
        String qualifiedMethodName = CLIENT_INTERFACE_OBJECT + "." + methodName;
        String methodCall = qualifiedMethodName + (argument != null ? "(" + argument + ");" : "();");
        String errorMessage = "WARNING: " + methodName + " does not exist in android javascript interface";
        String errorThrower = "var message = '" + errorMessage + "';console.warn(message);if (window.onException){window.onException(new Error(message));} else if (window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.onException) { window.iframe.contentWindow.onException(new Error(message));}";

        return "if(" + qualifiedMethodName + "){" + methodCall + "} else {" + errorThrower + "}";
    }

    private void callJSMethod(String methodName, String argument) {
        callJSMethod(methodName, argument, true, null);
    }

    /**
     * With asNamedMethod false, methodName is evaluated as raw script. The snippet is posted
     * because WebView methods must run on the WebView's own thread, which keeps calls made from
     * executor threads valid; resultCallback may be null.
     */
    private void callJSMethod(String methodName, String argument, boolean asNamedMethod, ValueCallback<String> resultCallback) {
        final String methodCall;

        if (asNamedMethod) {
            methodCall = buildMethodCall(methodName, argument);
        } else {
            methodCall = methodName;
        }

        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript(methodCall, resultCallback);
            }
        });
    }

    private void callJSMethod(String methodName) {
        callJSMethod(methodName, null, true, null);
    }

    void onBackButtonDown() {
        callJSMethod("handleBackButtonClick");
    }

    void onNativeOffersReceived (ArrayList<JSONObject> products) {
        // Joins each product's JSON text into an array literal: two products give [{...},{...}],
        // and an empty list gives [].
        StringBuilder productsString = new StringBuilder("[");
        for (int i = 0; i < products.size() ; i++) {
            productsString.append(products.get(i));
            if (i != products.size() - 1) {
                productsString.append(",");
            }
        }
        productsString.append("]");

        callJSMethod("onNativeOffersReceived", productsString.toString());
    }

    void onPaymentRequestDone (String orderJson, String signature) {
        // orderJson goes in unquoted as a nested object, while the signature becomes a
        // double-quoted string.
        callJSMethod("onPaymentRequestDone", "{json:" + orderJson + ",signature:\"" + signature + "\"}");
    }

    void onPaymentRequestCancelled () {
        callJSMethod("onPaymentRequestCancelled");
    }

    void checkAndUpdateFirebaseToken(String token) {
        // The single quotes make the token a JavaScript string literal.
        callJSMethod("checkAndUpdateFirebaseToken", "'" + token + "'");
    }

    void onNotificationClicked(Map<String, String> pushNotification) {
        callJSMethod("onNotificationClicked", SupUtils.mapToJson(pushNotification));
    }

    void onNotificationReceived(Map<String, String> pushNotification) {
        callJSMethod("onNotificationReceived", SupUtils.mapToJson(pushNotification));
    }

    void onAppDataReceived (Map<String, String> appData) {
        callJSMethod("onAppDataReceived", SupUtils.mapToJson(appData));
    }

    void onJavaException (Exception e) {
        onJavaException(e.getMessage(), e.getStackTrace());
    }

    void onJavaException (String errorMessage, StackTraceElement[] stackTrace) {
        // Exceptions raised before the page is marked ready are dropped, not queued.
        if (!isClientReady) {
            return;
        }

        // keep the message inside the single-quoted JS string literal
        String safeMessage = String.valueOf(errorMessage).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");

        StringBuilder message = new StringBuilder();
        // The whole report is one single-quoted string: a header, the message, then each stack
        // frame, all separated by spaces.
        message.append('\'');
        message.append("---- android app exception ----");
        message.append(" ");
        message.append(safeMessage);
        message.append(" ");

        for (StackTraceElement stackTraceElement : stackTrace) {
            message.append(stackTraceElement.toString());
            message.append(" ");
        }
        message.append('\'');

        callJSMethod("onJavaException", message.toString());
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
        // true or false arrives as a JavaScript boolean literal.
        callJSMethod("onWindowFocusChanged", String.valueOf(hasFocus));
    }
}
