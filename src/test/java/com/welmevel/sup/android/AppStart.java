package com.welmevel.sup.android;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: opens the app under Robolectric on the local game server, with the deep
 * link given as -DdeepLink (a query such as "env=beta&foo=1", or a whole link), lets the page
 * report ready, and prints what the app did. Kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String deepLink = System.getProperty("deepLink", "");
        String query = deepLink.contains("?") ? deepLink.substring(deepLink.indexOf('?') + 1) : deepLink;
        try (RunningApp app = RunningApp.launch(query)) {
            app.clientReady("");
            WebView webView = app.webView();
            String loaded = app.page().getLastLoadedUrl();
            System.out.println("== loaded URL\n" + loaded);
            System.out.println("== user agent\n" + webView.getSettings().getUserAgentString());
            String[] sites = {app.activity.getString(R.string.webview_url), loaded};
            for (String site : sites) {
                String domain = SupUtils.getCookieDomain(site);
                String cookies = CookieManager.getInstance().getCookie(domain);
                if (cookies != null) {
                    System.out.println("== cookies for " + domain + "\n" + cookies);
                }
            }
            System.out.println("== JavaScript sent to the page");
            for (String script : app.page().scripts) {
                System.out.println(script);
            }
        }
    }
}
