// Stand-in for the Datadog Android SDK's entry point and site enum: it only records that
// initialize was called and sends nothing anywhere. Plain, not the real library.
package com.datadog.android

import android.content.Context
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent

enum class DatadogSite { EU1 }

object Datadog {
    var isInitialized = false
        private set

    fun initialize(
        context: Context, credentials: Credentials,
        configuration: Configuration, trackingConsent: TrackingConsent
    ) {
        isInitialized = true
    }
}
