package com.welmevel.sup.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's web view, keeping every script the app evaluates with its callback, so that a test
 * can read what was sent to the page and answer for the page. Like a device that reaches the
 * page, it starts and finishes loading every URL it is given.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    static PageWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }

    /**
     * The scripts that contain the text, in the order they were evaluated.
     */
    List<String> scriptsWith(String text) {
        List<String> found = new ArrayList<>();
        for (String script : scripts) {
            if (script.contains(text)) {
                found.add(script);
            }
        }
        return found;
    }

    /**
     * The argument of a page method call as SupJavascriptInterface.buildMethodCall writes it, the
     * call given as e.g. "nativeAppInterface.onSoundEnd(".
     */
    static String argumentOf(String script, String call) {
        int start = script.indexOf(call) + call.length();
        return script.substring(start, script.indexOf(");  } catch", start));
    }

    /**
     * Answers the last script that contains the text with the page's JSON result.
     */
    void answer(String text, String result) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(text)) {
                callbacks.get(i).onReceiveValue(result);
                return;
            }
        }
        throw new AssertionError("no script with " + text);
    }
}
