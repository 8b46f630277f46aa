// Stand-in for the Facebook SDK's AppLinkData: plain, local; not the real library.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

/**
 * The real SDK asks Facebook's server whether this install came from an ad link. The stand-in
 * has no such server, so it always answers, on a background thread, that there is none (null).
 */
public class AppLinkData {

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        new Thread(() -> {
            Log.i("Facebook", "No deferred app link: the stand-in has no server to ask");
            completionHandler.onDeferredAppLinkDataFetched(null);
        }, "AppLinkData").start();
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
