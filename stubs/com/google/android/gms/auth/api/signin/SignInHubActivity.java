// Stand-in for Google Sign-In's own sign-in screen: plain, local; not the real library.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;

/** Two buttons: "Sign in" returns an account with a fresh server auth code, "Cancel" returns nothing. */
public class SignInHubActivity extends Activity {

    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String KEY_SERVER_AUTH_CODE = "serverAuthCode";
    static final String PREFS = "GoogleSignIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in with Google");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView asks = new TextView(this);
        asks.setText(getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false)
                ? "The app asks for your profile and email address" : "The app asks for your profile");
        layout.addView(asks);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
    }

    private void signIn() {
        String clientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
        Bundle account = new Bundle();
        if (clientId != null) {
            // The code is 24 random bytes made on the device and not issued by Google, so it
            // cannot be exchanged for tokens the way a real server auth code can.
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            String code = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            account.putString(KEY_SERVER_AUTH_CODE, code);
            Log.i("GoogleSignIn", "Issued a server auth code for client " + clientId);
        }
        getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("signed_in_for_client", String.valueOf(clientId)).apply();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        finish();
    }
}
