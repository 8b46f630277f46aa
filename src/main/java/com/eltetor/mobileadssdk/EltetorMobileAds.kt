/*
 * Public entry point of the SDK. Both initialize overloads end in AdLoader.initialize, which
 * receives the completion listener. The lambda overload wraps the function in an
 * OnCompletionListener. getVersion returns a fixed version string.
 */
package com.eltetor.mobileadssdk

import android.content.Context
import com.eltetor.mobileadssdk.internal.AdLoader

object EltetorMobileAds {
    public enum class InitializationStatus {
        INITIALIZING, INITIALIZED_SUCCESS, INITIALIZED_FAILURE
    }

    public interface OnCompletionListener {
        public fun onComplete(initializationStatus: InitializationStatus, errorMessage: String?)
    }

    @JvmOverloads
    @JvmStatic
     fun initialize(
        context: Context, apiKey: String, adapterVersion: String, adapterName: String,
    onCompletionListener: OnCompletionListener? = null) {

         AdLoader.initialize(context, apiKey, adapterVersion, adapterName, onCompletionListener)
    }

    @JvmStatic
    fun initialize(context: Context, apiKey: String, adapterVersion: String, adapterName: String,
        onComplete: (InitializationStatus, String?) -> Unit) {

        // Wrapping the lambda lets lambda callers and listener callers share one code path.
        return initialize(context, apiKey, adapterVersion, adapterName,
        object : OnCompletionListener {
            override fun onComplete(
                initializationStatus: InitializationStatus,
                errorMessage: String?
            ) {
                onComplete(initializationStatus, errorMessage)
            }
        })
    }

    @JvmStatic
    fun getVersion() = "2.1.1"



}
