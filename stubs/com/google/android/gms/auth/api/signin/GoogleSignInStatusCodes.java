// Stand-in for Google Sign-In's GoogleSignInStatusCodes: plain, local; not the real library.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {

    /**
     * These codes are package-private here, unlike Google's public ones, so app code cannot refer
     * to them by name.
     */
    static final int SIGN_IN_FAILED = 12500;
    static final int SIGN_IN_CANCELLED = 12501;
    static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    private GoogleSignInStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_FAILED:
                return "SIGN_IN_FAILED";
            case SIGN_IN_CANCELLED:
                return "SIGN_IN_CANCELLED";
            case SIGN_IN_CURRENTLY_IN_PROGRESS:
                return "SIGN_IN_CURRENTLY_IN_PROGRESS";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
