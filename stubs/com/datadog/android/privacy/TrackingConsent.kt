// Stand-in for the Datadog SDK's TrackingConsent enum: plain, not the real library.
package com.datadog.android.privacy

enum class TrackingConsent { GRANTED }
