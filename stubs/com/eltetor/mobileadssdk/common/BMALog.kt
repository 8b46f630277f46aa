// Stand-in for the Eltetor ad SDK's BMALog: forwards straight to android.util.Log. Plain, not the
// real SDK.
package com.eltetor.mobileadssdk.common

import android.util.Log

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
