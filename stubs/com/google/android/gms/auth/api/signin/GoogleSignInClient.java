// Stand-in for Google Sign-In's GoogleSignInClient: plain, local; not the real library.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Opens the stand-in sign-in screen, SignInHubActivity. */
    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    /** Forgets the account that SignInHubActivity recorded. */
    public Task<Void> signOut() {
        // Signing out here only clears this stub's preferences file; no account session on any
        // Google server is touched.
        activity.getApplicationContext()
                .getSharedPreferences(SignInHubActivity.PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply();
        Log.i("GoogleSignIn", "Signed out");
        return CompletedTask.succeeded(null);
    }
}
