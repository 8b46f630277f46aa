// Stand-in for the Facebook SDK's LoginManager: plain, local; not the real library.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/** Login opens the stand-in FacebookActivity; its result is turned into a fresh access token. */
public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("Facebook", "Login asked for read permissions " + permissions);
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Log.i("Facebook", "Logged out");
    }

    /** The route from CallbackManager.onActivityResult; true when the result was the login screen's. */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = callbacks.get(callbackManager);
        }
        // The token is 32 random bytes made on the device and not issued by Facebook, unlike a
        // real login token. Any result other than RESULT_OK counts as a cancel, whereas the real
        // SDK can also report onError.
        if (resultCode == Activity.RESULT_OK) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            AccessToken token = new AccessToken(
                    Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            AccessToken.setCurrentAccessToken(token);
            Log.i("Facebook", "Logged in with a new access token");
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        } else {
            Log.i("Facebook", "Login cancelled");
            if (callback != null) {
                callback.onCancel();
            }
        }
        return true;
    }
}
