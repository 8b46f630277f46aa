package com.welmevel.sup.util;

import com.welmevel.sup.SupUserPreferences;

public class SupCrashLogger {
    public static final String OPEN_ACTION = "open";
    public static final String CLOSE_ACTION = "close";
    public static final String CRASH_WEBVIEW_OVER_MEMORY_USAGE =
            "crash_webview_over_memory_usage";
    public static final String CRASH_WEBVIEW_MEMORY_ACCESS_VIOLATION =
            "crash_webview_memory_access_violation";
    private static final String DEBUG_TAG = "Welmevel";
    private static final String LAST_USER_ACTION = "lastUserAction";
    private String lastActionOnPreviousSession;

    public SupCrashLogger() {
        // Read once at construction, so later saveLastAction calls in this session do not change
        // the value the previous session left behind.
        lastActionOnPreviousSession = getLastAction();
    }

    public boolean didCrashAtLastSession() {
        // Any stored value other than close counts as a crash, including the empty string written
        // by clearLog.
        return !getLastActionOnLastSession().equals(CLOSE_ACTION);
    }

    public void saveLastAction(String action) {
        SupUserPreferences.getInstance().setString(LAST_USER_ACTION, action);
    }

    private String getLastAction() {
        return SupUserPreferences.getInstance().getString(LAST_USER_ACTION);
    }

    public String getLastActionOnLastSession() {
        return lastActionOnPreviousSession;
    }

    public void clearLog() {
        SupUserPreferences.getInstance().setString(LAST_USER_ACTION, "");
    }
}
