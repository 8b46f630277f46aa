/*
 * Runs native Facebook and Google sign-in for the web app and hands the result back by loading a
 * server URL. Both flows are set up in the constructor: Facebook through LoginManager with a
 * callback manager, Google through a GoogleSignInClient that asks for a server auth code.
 * signInFacebook and signInGoogle start a flow, and its result only comes back if the activity
 * forwards onActivityResult here. A successful sign-in becomes an sso URL loaded through
 * postURLLoad, and each step is logged to analytics.
 */
package com.welmevel.sup.android;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class SupSSOManager {

    private static final String DEBUG_TAG = "Welmevel";
    /**
     * Google sign-in status codes that onGoogleSignInResult maps to analytics steps.
     */
    private static final int SIGN_IN_FAILED = 12500;
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;
    /**
     * Request code matched in onActivityResult to pick out the Google sign-in result.
     */
    private static final int GOOGLE_LOGIN_REQUEST_CODE = 12349001;

    private AccessTokenTracker accessTokenTracker;
    private CallbackManager callbackManager;
    private GoogleSignInClient mGoogleSignInClient;

    private SupMainActivity activity;
    private final SupAnalytics supAnalytics;

    SupSSOManager(SupMainActivity mainActivity, SupAnalytics supAnalytics) {
        activity = mainActivity;
        this.supAnalytics = supAnalytics;
        initFacebookLogin();
        initGoogleLogin();
    }

    /**
     * Stops the token tracker started in initFacebookLogin; call it once when the activity is
     * destroyed.
     */
    public void onDestroy() {
        accessTokenTracker.stopTracking();
    }

    private void initFacebookLogin() {
        // The tracker only logs token changes; login results are handled by the callback
        // registered below.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.i(DEBUG_TAG, "onCurrentAccessTokenChanged: oldAccessToken " + oldAccessToken + ", currentAccessToken: " + currentAccessToken);
            }
        };
        accessTokenTracker.startTracking();
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(DEBUG_TAG, "FacebookCallback: onSuccess");
                        supAnalytics.logRegistrationStep("facebook", "success");
                        String accessToken = loginResult.getAccessToken().getToken();
                        // The server is given the Facebook access token, the requested scope and
                        // ref=facebook, along with the deep link parameters and the title ID; the
                        // URL is loaded by the activity, not here.
                        String url = activity.getBaseURL() + "&" +
                                activity.getDeepLinkParameters() +
                                "&eID=sso&ref=facebook" +
                                "&titleID=" + activity.getString(R.string.title_id) +
                                "&scope=" + "email,public_profile" +
                                "&accessToken=" + accessToken;
                        activity.postURLLoad(url);
                    }

                    @Override
                    public void onCancel() {
                        Log.i(DEBUG_TAG, "FacebookCallback: onCancel");
                        supAnalytics.logRegistrationStep("facebook", "cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.i(DEBUG_TAG, "FacebookCallback: onError");
                        supAnalytics.logRegistrationStep("facebook", "error");
                        exception.printStackTrace();
                    }
                });
    }

    /**
     * Turns the result intent into a sign-in URL or an analytics step; getResult throws
     * ApiException when sign-in did not succeed.
     */
    private void onGoogleSignInResult(Intent data) {
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            // A one-time code requested in initGoogleLogin and meant for exchange on the server,
            // so only the code is put in the URL.
            String serverAuthCode = account.getServerAuthCode();
            supAnalytics.logRegistrationStep("google", "success");

            String url = activity.getBaseURL() +
                    "&" + activity.getDeepLinkParameters() +
                    "&eID=sso&ref=googleSignIn" +
                    "&titleID=" + activity.getString(R.string.title_id) +
                    "&code=" + serverAuthCode;
            activity.postURLLoad(url);
        } catch (ApiException e) {
            Log.w(DEBUG_TAG, "signInResult:failed code=" + e.getStatusCode() +
                    " " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
            // Codes other than the three named ones are only logged.
            switch (e.getStatusCode()) {
                case SIGN_IN_FAILED:
                    supAnalytics.logRegistrationStep("google", "error");
                    break;

                case SIGN_IN_CANCELLED:
                    supAnalytics.logRegistrationStep("google", "cancel");
                    break;

                case SIGN_IN_CURRENTLY_IN_PROGRESS:
                    supAnalytics.logRegistrationStep("google", "in progress");
                    break;

                default:
            }
        }
    }

    /**
     * requestServerAuthCode with the app's client ID is what makes getServerAuthCode return a
     * value in onGoogleSignInResult.
     */
    private void initGoogleLogin() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(activity.getString(R.string.google_sso_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    /**
     * Opens the Facebook login screen; its result comes back through onActivityResult into the
     * callback registered in initFacebookLogin.
     */
    public void signInFacebook() {
        supAnalytics.logRegistrationStep("facebook", "start");
        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("public_profile", "email"));
    }

    /**
     * Logs the step before logOut is called, so the event does not wait for the logout.
     */
    private void signOutFacebook() {
        supAnalytics.logRegistrationStep("facebook", "sign out done");
        LoginManager.getInstance().logOut();
    }

    /**
     * The result is delivered to the activity with GOOGLE_LOGIN_REQUEST_CODE and must reach
     * onActivityResult here.
     */
    public void signInGoogle() {
        supAnalytics.logRegistrationStep("google", "start");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_LOGIN_REQUEST_CODE);
    }

    private void signOutGoogle() {
        // The analytics step is logged when the sign-out task completes, whether or not it
        // succeeded; the listener is bound to the activity's lifecycle.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        supAnalytics.logRegistrationStep("google", "sign out done");
                        Log.i(DEBUG_TAG, "Google sign out done");
                    }
                });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager, which ignores request codes it does
        // not own; only the Google request code is handled here as well.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_LOGIN_REQUEST_CODE) {
            onGoogleSignInResult(data);
        }
    }

}
