// Stand-in for Google Sign-In's GoogleSignIn: plain, local; not the real library.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Reads the result of SignInHubActivity; a missing account means the user cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle account = data == null ? null : data.getBundleExtra(SignInHubActivity.EXTRA_ACCOUNT);
        if (account == null) {
            return CompletedTask.failed(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        return CompletedTask.succeeded(
                new GoogleSignInAccount(account.getString(SignInHubActivity.KEY_SERVER_AUTH_CODE)));
    }
}
