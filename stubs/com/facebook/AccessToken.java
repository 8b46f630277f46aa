// Stand-in for the Facebook SDK's AccessToken: plain, local; not the real library.
package com.facebook;

/** A login token; the current one is kept in memory and AccessTokenTrackers hear of changes. */
public final class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** Used by the LoginManager stand-in on login (a new token) and logout (null). */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        if (old != accessToken) {
            AccessTokenTracker.notifyChanged(old, accessToken);
        }
    }
}
