/*
 * Wraps android.util.Log in an object that can be handed to other parts and called with the same
 * tag and message, with one method per level from verbose to error.
 */
package com.welmevel.sup.android;

import android.util.Log;

/**
 * The app's logger: every level goes to android.util.Log under the caller's tag.
 */
public class SupLogger {

    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
