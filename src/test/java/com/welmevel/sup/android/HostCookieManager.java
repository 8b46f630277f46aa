package com.welmevel.sup.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;

/**
 * The host's cookie store for Robolectric, which answers setCookie's callback at once: like a
 * device's, this one answers on a later turn of the main loop.
 */
@Implements(CookieManager.class)
public class HostCookieManager extends ShadowCookieManager {

    private static CookieManager instance;

    @Implementation
    protected static CookieManager getInstance() {
        if (instance == null) {
            instance = new RoboCookieManager() {
                @Override
                public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
                    setCookie(url, value);
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(true));
                    }
                }
            };
        }
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }
}
