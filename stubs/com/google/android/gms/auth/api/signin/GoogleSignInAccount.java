// Stand-in for Google Sign-In's GoogleSignInAccount: plain, local; not the real library.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    /** Null unless the options asked for a server auth code. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
