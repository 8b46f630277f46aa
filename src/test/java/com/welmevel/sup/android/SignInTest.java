/*
 * Covers the Facebook and Google sign-in flows that the page starts by navigating to an OAuth URL.
 * pageNavigatesTo has the app's web view client take over that URL, which starts a sign-in screen
 * for a result. tapOnSignInScreen then builds that screen, taps a button and hands its result
 * back. The tests check the URL the page then loaded and the registration steps that were logged.
 * Each test launches against the local game server, whose base URL must prefix the sign-in URL,
 * and try-with-resources stops that server afterwards.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String FACEBOOK_URL = "https://www.facebook.com/v3.2/dialog/oauth?client_id=1";
    private static final String GOOGLE_URL = "https://accounts.google.com/o/oauth2/v2/auth?client_id=1";

    /** The page navigates to the sign-in URL; the app's web view client takes it over. */
    private static void pageNavigatesTo(RunningApp app, String url) {
        // A true result means the client handled the navigation itself, so the web view does not
        // load the URL.
        WebViewClient client = shadowOf(app.webView()).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(app.webView(), url));
    }

    /**
     * Shows the sign-in screen the app started for a result, taps its button with this text, and
     * hands the screen's result back to the app.
     */
    private static void tapOnSignInScreen(RunningApp app, Class<? extends Activity> screen, String button) {
        // Each call consumes the next activity started for a result. Successive tap steps
        // therefore pair with the navigations in the order they happened.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume so that its layout and buttons
        // exist.
        Activity shown = Robolectric.buildActivity(screen, started.intent).setup().get();
        assertTrue(button, tap(shown.getWindow().getDecorView(), button));
        // Robolectric matches the result to the original request by its intent and delivers the
        // code and data the screen set.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        RunningApp.idle();
    }

    /**
     * Depth-first search through the view tree for the first Button whose text equals the given
     * text. It returns performClick's result, true only if a click listener ran.
     */
    private static boolean tap(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean registrationStepLogged(String method, String step) {
        List<String> appsFlyer = RunningApp.logged("AppsFlyer");
        // An event counts when it is a bl_reg_step event and contains both the step and the method
        // as key=value pairs.
        return appsFlyer.stream().anyMatch(m -> m.startsWith("Event sent: bl_reg_step ")
                && m.contains("reg_step=" + step) && m.contains("reg_method=" + method));
    }

    @Test
    public void facebookSignInLoadsTheSsoUrlWithTheAccessToken() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            pageNavigatesTo(app, FACEBOOK_URL);
            tapOnSignInScreen(app, FacebookActivity.class, "Sign in");

            String loaded = app.page().getLastLoadedUrl();
            assertTrue(loaded, loaded.startsWith(app.server.getBaseURL()));
            // matches must cover the whole URL, so the access token has to be the last parameter
            // and at least 40 word or hyphen characters long.
            assertTrue(loaded, loaded.matches(".*&eID=sso&ref=facebook&titleID=1&scope=email,public_profile&accessToken=[\\w-]{40,}"));
            assertTrue(registrationStepLogged("facebook", "start"));
            assertTrue(registrationStepLogged("facebook", "success"));
        }
    }

    @Test
    public void googleSignInLoadsTheSsoUrlWithTheServerAuthCode() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            pageNavigatesTo(app, GOOGLE_URL);
            tapOnSignInScreen(app, SignInHubActivity.class, "Sign in");

            String loaded = app.page().getLastLoadedUrl();
            assertTrue(loaded, loaded.startsWith(app.server.getBaseURL()));
            // For Google, the server auth code closes the URL and has at least 30 characters.
            assertTrue(loaded, loaded.matches(".*&eID=sso&ref=googleSignIn&titleID=1&code=[\\w-]{30,}"));
            assertTrue(registrationStepLogged("google", "success"));
        }
    }

    @Test
    public void cancelledSignInsLoadNothingAndLogTheCancelStep() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // The page's URL is recorded so the test can show that both cancels load nothing.
            String before = app.page().getLastLoadedUrl();

            pageNavigatesTo(app, FACEBOOK_URL);
            tapOnSignInScreen(app, FacebookActivity.class, "Cancel");
            pageNavigatesTo(app, GOOGLE_URL);
            tapOnSignInScreen(app, SignInHubActivity.class, "Cancel");

            assertEquals(before, app.page().getLastLoadedUrl());
            assertTrue(registrationStepLogged("facebook", "cancel"));
            assertTrue(registrationStepLogged("google", "cancel"));
        }
    }
}
