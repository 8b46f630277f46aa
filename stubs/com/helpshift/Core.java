// Stand-in for the Helpshift SDK's Core: plain, local; not the real library.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.helpshift.exceptions.InstallException;

/** Holds the install state; the support screens (the stand-in HSActivity) open only once installed. */
public final class Core {

    private static Object provider;
    private static boolean installed;
    private static String language;

    private Core() {
    }

    public static synchronized void init(Object apiProvider) {
        provider = apiProvider;
    }

    public static synchronized void install(Application application, String apiKey, String domain, String appId,
                                            InstallConfig config) throws InstallException {
        if (provider == null) {
            throw new InstallException("Core.init must be called before install");
        }
        if (isBlank(apiKey) || isBlank(domain) || isBlank(appId)) {
            throw new InstallException("Helpshift install needs an api key, a domain and an app id");
        }
        installed = true;
        Log.i("Helpshift", "Installed for " + appId + "@" + domain
                + ", in-app notifications " + (config.enableInAppNotification ? "on" : "off"));
    }

    public static synchronized void setSDKLanguage(String languageCode) {
        language = languageCode;
        Log.i("Helpshift", "SDK language set to " + languageCode);
    }

    /**
     * The stand-in's route from Support to its screen: starts it, with the SDK language as the
     * "language" extra, if install succeeded; otherwise logs and returns false.
     */
    public static synchronized boolean startSupportScreen(Activity activity, Intent screen) {
        if (!installed) {
            Log.w("Helpshift", "Support screen not shown: Core.install has not succeeded");
            return false;
        }
        if (language != null) {
            screen.putExtra("language", language);
        }
        activity.startActivity(screen);
        return true;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
