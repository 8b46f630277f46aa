package com.eltetor.mobileadssdk.common

import android.util.Log

/**
 * The library's log, written to android.util.Log under the caller's tag.
 */
object BMALog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable) {
        Log.w(tag, message, throwable)
    }
}
