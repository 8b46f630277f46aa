/*
 * Detects whether the previous run ended without a normal close by storing the last user action in
 * user preferences under one key. The constructor captures the stored value as the previous
 * session's action. Later calls to saveLastAction overwrite the preference without touching that
 * captured value, and didCrashAtLastSession compares it against the close action.
 */
package com.welmevel.sup.android.util;

import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;
import com.welmevel.sup.android.SupUserPreferences;

public class SupCrashLogger {
    public static final String OPEN_ACTION = "open";
    public static final String CLOSE_ACTION = "close";
    public static final String CRASH_WEBVIEW_OVER_MEMORY_USAGE =
            "crash_webview_over_memory_usage";
    public static final String CRASH_WEBVIEW_MEMORY_ACCESS_VIOLATION =
            "crash_webview_memory_access_violation";
    private static final String DEBUG_TAG = "Welmevel";
    private static final String LAST_USER_ACTION = "lastUserAction";
    private final SupLogger logger;
    private final SupUserPreferences userPreferences;
    /**
     * Only the constructor and updateLastActionOnPreviousSession refresh this value;
     * saveLastAction never does.
     */
    private String lastActionOnPreviousSession;

    public SupCrashLogger(SupMainActivity activity, SupLogger logger, SupUserPreferences userPreferences) {
        this.logger = logger;
        this.userPreferences = userPreferences;
        lastActionOnPreviousSession = getLastAction();
    }

    /**
     * Reads the last saved action again, so that an action saved in this session, such as a
     * renderer crash, counts as the previous session's when the web view is set up anew.
     */
    public void updateLastActionOnPreviousSession() {
        lastActionOnPreviousSession = getLastAction();
        logger.i(DEBUG_TAG, "last action on previous session: " + lastActionOnPreviousSession);
    }

    public boolean didCrashAtLastSession() {
        // Any value other than close counts as a crash, including open, either crash constant, or
        // a cleared empty value.
        return !getLastActionOnLastSession().equals(CLOSE_ACTION);
    }

    public void saveLastAction(String action) {
        userPreferences.setString(LAST_USER_ACTION, action);
    }

    private String getLastAction() {
        return userPreferences.getString(LAST_USER_ACTION);
    }

    public String getLastActionOnLastSession() {
        return lastActionOnPreviousSession;
    }

    public void clearLog() {
        // Because an empty string differs from close, a later snapshot taken after clearing
        // reports a crash.
        userPreferences.setString(LAST_USER_ACTION, "");
    }
}
