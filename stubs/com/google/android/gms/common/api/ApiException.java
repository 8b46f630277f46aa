// Stand-in for Google Play services' ApiException: plain, local; not the real library.
package com.google.android.gms.common.api;

/** A failed Play services call, with its status code (e.g. 12501 for a cancelled sign-in). */
public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
