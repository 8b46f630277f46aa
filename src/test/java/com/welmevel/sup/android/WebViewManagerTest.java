/*
 * Each test starts the app through RunningApp, with a deep-link query (launch) or a ready-made
 * intent (launchWith), and then drives it from outside. It calls the installed WebViewClient's
 * callbacks and the JavaScript bridge directly, sends broadcasts and key events, and steps the
 * activity controller through its lifecycle. RunningApp.idle() follows each step so that work
 * queued on the main looper has run before anything is checked. The checks read what the app did
 * to the page (the last URL loaded, the evaluated scripts that contain a text fragment, the goBack
 * count) and also cookies, views and log lines. Forwarding to the page begins only after
 * clientReady, and the crash-logger test relies on state carried from one launch to the next.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's web view as the app runs it: first load, page start and finish, offline and error
 * pages, the page's ready call, back key, lifecycle forwarding, the crash logger, renderer loss,
 * exceptions sent to the page and deep links received later.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {

    /**
     * The game's default site: with no usable custom base URL the first load starts with SITE +
     * "/index.php?l=1&", and cookies are read for this URL rather than for the launch's server.
     */
    private static final String SITE = "https://www.example.com";

    @Test
    public void firstLoadCarriesUserAgentCookiesAndTheDeepLinkOnTheCustomBaseUrl() throws Exception {
        // The deep-link parameter campaign=spring is expected in the first load, after the fixed
        // &source=android& that follows the server's base URL.
        try (RunningApp app = RunningApp.launch("campaign=spring")) {
            String loaded = app.page().getLastLoadedUrl();
            assertTrue(loaded, loaded.startsWith(app.server.getBaseURL() + "&source=android&"));
            assertTrue(loaded, loaded.contains("&campaign=spring"));

            // A new WebView on the same activity still has the platform's default agent, so the
            // prefix check proves the app appends its tokens instead of replacing the agent;
            // anything may sit between the build-number token and the trailing title id.
            String defaultAgent = new WebView(app.activity).getSettings().getUserAgentString();
            String agent = app.webView().getSettings().getUserAgentString();
            assertTrue(agent, agent.startsWith(defaultAgent + " WelmevelNativeApp/android WelmevelNativeAppBuildNumber/" + BuildConfig.VERSION_CODE + " "));
            assertTrue(agent, agent.endsWith(" WelmevelTitleId/1"));

            // The cookies must be set on the game's site, not only on the URL being loaded; %7B is
            // a URL-encoded "{", so sup_analytics holds an encoded JSON object.
            String cookies = CookieManager.getInstance().getCookie(SITE);
            assertNotNull(cookies);
            assertTrue(cookies, cookies.contains("source=android"));
            assertTrue(cookies, cookies.contains("app_publisher_id=placeholder-publisher"));
            assertTrue(cookies, cookies.contains("app_bundle_id=" + BuildConfig.APPLICATION_ID));
            assertTrue(cookies, cookies.contains("sup_analytics=%7B"));
        }
    }

    @Test
    public void envAndTaskIdReplaceWwwInTheBaseUrl() {
        // env=beta replaces the www label with beta; env=RC with taskID=T12 gives rc-t12,
        // lowercased and joined by a hyphen, while path and query stay index.php?l=1.
        RunningApp beta = RunningApp.launchWith(link("env=beta"));
        assertTrue(beta.page().getLastLoadedUrl(), beta.page().getLastLoadedUrl().startsWith("https://beta.example.com/index.php?l=1&"));

        RunningApp task = RunningApp.launchWith(link("env=RC&taskID=T12"));
        assertTrue(task.page().getLastLoadedUrl(), task.page().getLastLoadedUrl().startsWith("https://rc-t12.example.com/index.php?l=1&"));
    }

    @Test
    public void aCustomBaseUrlIsTakenOnlyOnTheGamesOwnHosts() {
        // Uri.encode keeps the inner ? and = from splitting the outer query; a qa. host on the
        // game's own domain is loaded as given, but example.org is ignored and the default site is
        // used.
        RunningApp own = RunningApp.launchWith(link("customBaseURL=" + Uri.encode("https://qa.example.com/index.php?l=2")));
        assertTrue(own.page().getLastLoadedUrl(), own.page().getLastLoadedUrl().startsWith("https://qa.example.com/index.php?l=2&"));

        RunningApp other = RunningApp.launchWith(link("customBaseURL=" + Uri.encode("https://example.org/index.php?l=2")));
        assertTrue(other.page().getLastLoadedUrl(), other.page().getLastLoadedUrl().startsWith(SITE + "/index.php?l=1&"));
    }

    @Test
    public void splashShowsOnPageStartAndHidesOnFinishOrContentLoaded() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            View splash = app.activity.findViewById(R.id.splash_screen);
            // After the first load the splash is already hidden, and that load must have injected
            // the sound, rewarded-ad and appData entries, the last one carrying VERSION_CODE.
            assertEquals(View.INVISIBLE, splash.getVisibility());
            assertFalse(app.page().scriptsWith("localStorage.setItem('hasNativeSoundSupport', 'true');").isEmpty());
            assertFalse(app.page().scriptsWith("localStorage.setItem('hasRewardedAdSupport', ").isEmpty());
            assertFalse(app.page().scriptsWith("localStorage.setItem('appData', '{").isEmpty());
            assertTrue(app.page().scriptsWith("'appData'").get(0).contains("\"VERSION_CODE\":\"" + BuildConfig.VERSION_CODE + "\""));

            // The shadow returns the client the app installed, so calling its callbacks stands in
            // for real page events.
            WebViewClient client = shadowOf(app.webView()).getWebViewClient();
            client.onPageStarted(app.webView(), app.server.getBaseURL(), null);
            assertEquals(View.VISIBLE, splash.getVisibility());
            client.onPageFinished(app.webView(), app.server.getBaseURL());
            assertEquals(View.INVISIBLE, splash.getVisibility());

            // On a second start, the bridge's content-loaded call alone must hide the splash, with
            // no onPageFinished.
            client.onPageStarted(app.webView(), app.server.getBaseURL(), null);
            app.bridge().onContentLoaded();
            RunningApp.idle();
            assertEquals(View.INVISIBLE, splash.getVisibility());
        }
    }

    @Test
    public void offlinePageOnStartWithoutConnectionAndReloadWhenItReturns() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // setOnline has no visible effect until connectivityChanged delivers the broadcast.
            RunningApp.setOnline(false);
            connectivityChanged(app);
            // An offline reload must still inject appData once, even though the offline page is
            // shown in a second WebView.
            int appDataBefore = app.page().scriptsWith("'appData'").size();
            app.bridge().tryReload();
            RunningApp.idle();

            WebView offline = failedLoadingView(app);
            assertEquals("file:///android_asset/offline/offline.html", shadowOf(offline).getLastLoadedUrl());
            assertEquals(View.VISIBLE, offline.getVisibility());
            assertEquals(appDataBefore + 1, app.page().scriptsWith("'appData'").size());

            int optionsBefore = app.page().scriptsWith("'hasNativeSoundSupport'").size();
            // When the connection returns, the offline view hides and the game reloads, which
            // shows as exactly one more options injection.
            RunningApp.setOnline(true);
            connectivityChanged(app);
            assertEquals(View.INVISIBLE, offline.getVisibility());
            assertEquals(optionsBefore + 1, app.page().scriptsWith("'hasNativeSoundSupport'").size());
        }
    }

    @Test
    public void mainFrameLoadErrorsShowOfflineOrErrorPageAndRetryReloadsTheGame() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            WebViewClient client = shadowOf(app.webView()).getWebViewClient();
            // With false as the request's second argument no failure page is added; the true
            // requests below each show one.
            client.onReceivedError(app.webView(), RunningApp.request(SITE + "/index.php", false), error(WebViewClient.ERROR_HOST_LOOKUP));
            assertEquals(1, ((FrameLayout) app.activity.findViewById(R.id.wrapperLayout)).getChildCount());

            // A timeout maps to the offline page and a bad URL to the error page; both use the
            // same failure WebView, which is fetched once and then changes URL.
            client.onReceivedError(app.webView(), RunningApp.request(SITE + "/index.php", true), error(WebViewClient.ERROR_TIMEOUT));
            WebView failed = failedLoadingView(app);
            assertEquals("file:///android_asset/offline/offline.html", shadowOf(failed).getLastLoadedUrl());

            client.onReceivedError(app.webView(), RunningApp.request(SITE + "/index.php", true), error(WebViewClient.ERROR_BAD_URL));
            assertEquals("file:///android_asset/error/error.html", shadowOf(failed).getLastLoadedUrl());
            assertEquals(View.VISIBLE, failed.getVisibility());

            // The retry comes from the failure page's own bridge object and must reload the game
            // once and hide that page.
            int loadsBefore = app.page().scriptsWith("'hasNativeSoundSupport'").size();
            ((SupAndroidInterface) PageWebView.of(failed).getJavascriptInterface("SupAndroidInterface")).tryReload();
            RunningApp.idle();
            assertEquals(loadsBefore + 1, app.page().scriptsWith("'hasNativeSoundSupport'").size());
            assertEquals(View.INVISIBLE, failed.getVisibility());
        }
    }

    @Test
    public void clientReadySendsAppDataReadsUserDataAndClearsTheOneShotGame() {
        // Pausing and stopping the first launch ends it cleanly, which the crash-logger test ties
        // to no game being reopened.
        RunningApp.launchWith(link("")).controller.pause().stop();
        // A google.message_id extra marks a push-message intent, and its gameID must make the
        // first load a play.php URL ending in &gameID=42.
        Intent notification = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1").putExtra("gameID", "42");
        RunningApp app = RunningApp.launchWith(notification);
        assertTrue(app.page().getLastLoadedUrl(), app.page().getLastLoadedUrl().contains("/play.php?") && app.page().getLastLoadedUrl().endsWith("&gameID=42"));
        app.clientReady("42");

        String appData = app.page().scriptsWith("nativeAppInterface.onAppDataReceived(").get(0);
        assertTrue(appData, appData.contains("\"APPLICATION_ID\":\"" + BuildConfig.APPLICATION_ID + "\""));

        // The log is cleared so that older lines cannot pass the checks; answer returns the user
        // JSON as the result of the username script, and the user id and rank must then be logged.
        ShadowLog.clear();
        app.page().answer("var userName = user.details.username;", "{\"userID\":\"u77\",\"rank\":9,\"totalGold\":120,\"regDate\":\"2020-01-02\"}");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("User ID set: u77")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("User property set: rank=9")));

        // The notification's game is one-shot: a reload returns to index.php with no gameID.
        app.bridge().tryReload();
        RunningApp.idle();
        String reloaded = app.page().getLastLoadedUrl();
        assertTrue(reloaded, reloaded.contains("/index.php?") && !reloaded.contains("gameID"));
    }

    @Test
    public void backKeyGoesToThePageOnGamePagesAndToHistoryElsewhere() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // On the lobby page with history, back must call goBack once and leave the page's
            // handler uncalled.
            app.page().setCanGoBack(true);
            pressBack(app);
            assertEquals(1, app.page().getGoBackInvocations());
            assertTrue(app.page().scriptsWith("nativeAppInterface.handleBackButtonClick(").isEmpty());

            // On a play.php page, back goes to handleBackButtonClick instead, and goBack stays at
            // one call.
            app.webView().loadUrl(app.server.getBaseURL().replace("index.php", "play.php") + "&gameID=5");
            RunningApp.idle();
            pressBack(app);
            assertEquals(1, app.page().getGoBackInvocations());
            assertEquals(1, app.page().scriptsWith("nativeAppInterface.handleBackButtonClick(").size());
        }
    }

    @Test
    public void lifecycleAndFocusReachThePageOnlyWhileItIsReady() throws Exception {
        String[] calls = {"onPause()", "onStop()", "onStart()", "onResume()", "onWindowFocusChanged(false)"};
        try (RunningApp app = RunningApp.launch("")) {
            // Before clientReady, none of the five events reaches the page.
            app.controller.pause().stop().restart().resume().windowFocusChanged(false);
            RunningApp.idle();
            for (String call : calls) {
                assertTrue(call, app.page().scriptsWith("nativeAppInterface." + call).isEmpty());
            }

            app.clientReady("");
            app.controller.pause().stop().restart().resume().windowFocusChanged(false);
            RunningApp.idle();
            for (String call : calls) {
                assertEquals(call, 1, app.page().scriptsWith("nativeAppInterface." + call).size());
            }

            // A reload must drop the ready state, so a later pause adds no onPause call.
            app.bridge().tryReload();
            RunningApp.idle();
            int pauses = app.page().scriptsWith("nativeAppInterface.onPause()").size();
            app.controller.pause();
            RunningApp.idle();
            assertEquals(pauses, app.page().scriptsWith("nativeAppInterface.onPause()").size());
        }
    }

    @Test
    public void crashLoggerReopensTheLastAttemptedGameOnlyAfterAnUncleanEnd() throws Exception {
        // This launch attempts game 42 and leaves without the pause and stop used below, so the
        // next start must treat it as an unclean end and reopen that game.
        try (RunningApp crashed = RunningApp.launch("")) {
            crashed.clientReady("");
            crashed.bridge().beforeLoadAnotherGame("42");
        }
        try (RunningApp reopened = RunningApp.launch("")) {
            String loaded = reopened.page().getLastLoadedUrl();
            assertTrue(loaded, loaded.startsWith(reopened.server.getBaseURL().replace("index.php", "play.php")));
            assertTrue(loaded, loaded.endsWith("&gameID=42"));
            reopened.clientReady("42");
            // Game 43 is attempted, but the pause and stop give a clean end, so the third start
            // loads the lobby.
            reopened.bridge().beforeLoadAnotherGame("43");
            reopened.controller.pause().stop();
        }
        try (RunningApp closed = RunningApp.launch("")) {
            String loaded = closed.page().getLastLoadedUrl();
            assertTrue(loaded, loaded.contains("/index.php?") && !loaded.contains("gameID"));
        }
    }

    @Test
    public void lostRendererIsLoggedAndANewWebViewLoadsTheLastAttemptedGame() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.clientReady("");
            app.bridge().beforeLoadAnotherGame("42");
            WebView lost = app.webView();

            // Returning true tells Android the app handled the renderer loss; the lost view must
            // then be destroyed and replaced by a new one that loads the last attempted game.
            assertTrue(shadowOf(lost).getWebViewClient().onRenderProcessGone(lost, crashed()));
            RunningApp.idle();

            assertTrue(shadowOf(lost).wasDestroyCalled());
            WebView fresh = app.webView();
            assertNotEquals(lost, fresh);
            String loaded = app.page().getLastLoadedUrl();
            assertTrue(loaded, loaded.contains("/play.php?") && loaded.endsWith("&gameID=42"));
            // Once the replacement page is ready, appData must report the lost renderer as the
            // last action of the session.
            app.clientReady("42");
            assertTrue(app.page().scriptsWith("nativeAppInterface.onAppDataReceived(").get(0)
                    .contains("\"lastActionOnLastSession\":\"crash_webview_memory_access_violation\""));
        }
    }

    @Test
    public void javaExceptionMessageWithQuotesReachesThePageAsOneStringLiteral() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // The JSON lacks its colon, so logging it raises a Java exception, whose message must
            // not reach the page before clientReady.
            app.bridge().logEvent("bad_json", "{\"a\" 1}");
            RunningApp.idle();
            assertTrue(app.page().scriptsWith("onJavaException(").isEmpty());

            app.clientReady("");
            app.bridge().logEvent("bad_json", "{\"a\" 1}");
            RunningApp.idle();
            String script = app.page().scriptsWith("nativeAppInterface.onJavaException(").get(0);
            assertTrue(script, script.contains("\\'"));
            // The loop starts after the opening quote, skips each backslash together with the next
            // character and stops at the first unescaped quote; for ('a\'b'); it steps a, then \'
            // as one pair, then b, and the ); check proves the message stayed one literal.
            int start = script.indexOf("nativeAppInterface.onJavaException(") + "nativeAppInterface.onJavaException(".length();
            assertEquals('\'', script.charAt(start));
            int end = start + 1;
            while (script.charAt(end) != '\'') {
                end += script.charAt(end) == '\\' ? 2 : 1;
            }
            assertTrue(script, script.startsWith(");", end + 1));
        }
    }

    @Test
    public void referrerDeepLinkWipesCookiesOnlyWithoutALoggedInUser() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            SupWebViewManager manager = app.activity.appContext.getSupWebViewManager();
            CookieManager cookies = CookieManager.getInstance();
            String base = app.activity.getBaseURL();

            // uid%3D7 is uid=7 encoded, a logged-in user, so the link loads and the cookies on
            // both the base URL and the site survive.
            cookies.setCookie(base, "user=uid%3D7%26name%3Dx");
            manager.onDeepLinkReceived("&r=friend");
            RunningApp.idle();
            assertTrue(app.page().getLastLoadedUrl().endsWith("&r=friend"));
            assertNotNull(cookies.getCookie(base));
            assertNotNull(cookies.getCookie(SITE));

            // With uid=0 the link must wipe the cookies; the wipe finishes later, so the test
            // polls for up to five seconds in 20 ms rounds, idling while it waits for the &r=other
            // load.
            cookies.setCookie(base, "user=uid%3D0%26name%3D");
            manager.onDeepLinkReceived("&r=other");
            long deadline = System.currentTimeMillis() + 5000;
            while (cookies.getCookie(SITE) != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertNull(cookies.getCookie(SITE));
            assertNull(cookies.getCookie(base));
            deadline = System.currentTimeMillis() + 5000;
            while (!app.page().getLastLoadedUrl().endsWith("&r=other") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                RunningApp.idle();
            }
            assertTrue(app.page().getLastLoadedUrl().endsWith("&r=other"));
        }
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open?" + query));
    }

    private static void connectivityChanged(RunningApp app) {
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RunningApp.idle();
    }

    private static void pressBack(RunningApp app) {
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        RunningApp.idle();
    }

    private static WebView failedLoadingView(RunningApp app) {
        // The failure page is whichever child is not the current game WebView; every child is
        // cast, so the wrapper must hold only WebViews.
        FrameLayout wrapper = app.activity.findViewById(R.id.wrapperLayout);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            WebView view = (WebView) wrapper.getChildAt(i);
            if (view != app.webView()) {
                return view;
            }
        }
        throw new AssertionError("no offline or error page");
    }

    private static RenderProcessGoneDetail crashed() {
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return WebView.RENDERER_PRIORITY_BOUND;
            }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net error " + code;
            }
        };
    }

}
