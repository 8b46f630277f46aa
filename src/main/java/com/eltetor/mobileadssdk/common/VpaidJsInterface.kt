/*
 * Bridges a VPAID ad's JavaScript in a WebView to Kotlin. Each @JavascriptInterface method is a
 * named event the page's script can call. Each one logs the event under the VPAID_EVENTS tag and
 * passes its arguments unchanged to the single AdEventListener given at construction. The listener
 * is fixed for the object's lifetime, so one instance serves one listener. Every forwarding call
 * sits in a try/catch that turns any Exception from the listener into a warning log, so nothing
 * thrown by listener code reaches the page's JavaScript.
 */
package com.eltetor.mobileadssdk.common

import android.webkit.JavascriptInterface

/**
 * Used to forward video events that transpire on the rendering WebView
 * running the VPAID ad
 */
class VpaidJsInterface(@JvmField val eventListener: AdEventListener) {

    /**
     * Base listener that subclasses override per event. Loaded, started, error, stopped, skipped
     * and handshake events default to doing nothing. Every other event's default throws
     * NullPointerException, which the forwarding methods below catch and log as a warning, so a
     * subclass must override those events to handle them.
     */
    open class AdEventListener {
        open fun onAdImpression() {
            throw NullPointerException()
        }

        open fun onAdDurationChange(remainingTimeMs: Int) {
            throw NullPointerException()
        }

        open fun onAdLoaded() {}

        open fun onAdStarted() {}

        open fun onAdError(message: String?) {
        }

        open fun onAdStopped() {}

        open fun onAdSkipped() {}

        open fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean) {
            throw NullPointerException()
        }

        open fun onAdVolumeChange(volume: Int) {
            throw NullPointerException()
        }

        open fun onHandshakeVersion(version: String?) {}

        open fun onAdPaused() {
            throw NullPointerException()
        }

        open fun onAdPlaying() {
            throw NullPointerException()
        }

        open fun onAdVideoStart() {
            throw NullPointerException()
        }

        open fun onAdVideoFirstQuartile() {
            throw NullPointerException()
        }

        open fun onAdVideoMidpoint() {
            throw NullPointerException()
        }

        open fun onAdVideoThirdQuartile() {
            throw NullPointerException()
        }

        open fun onAdVideoComplete() {
            throw NullPointerException()
        }
    }

    /**
     * Suppressed as unused because no Kotlin code calls these methods; the WebView's JavaScript
     * invokes them by name once this object is registered. Such calls arrive on a WebView
     * background thread rather than the main thread, so listener code that touches views must
     * switch threads itself.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun onAdImpression() {
        // Catching Exception keeps a listener failure from reaching the JavaScript caller; Errors
        // are not caught.
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdImpression")
            eventListener.onAdImpression()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdImpression", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdDurationChange(remainingTimeMs: Int) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdDurationChange")
            // The value is passed through as given, with no check for negative or zero.
            eventListener.onAdDurationChange(remainingTimeMs)
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdDurationChange", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdLoaded() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdLoaded")
            eventListener.onAdLoaded()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdLoaded", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdStarted() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdStarted")
            eventListener.onAdStarted()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdStarted", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdError(message: String?) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdError")
            // message may be null and is forwarded as is; only the event name is logged, not the
            // message.
            eventListener.onAdError(message)
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdError", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdStopped() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdStopped")
            eventListener.onAdStopped()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdStopped", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdSkipped() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdSkipped")
            eventListener.onAdSkipped()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdSkipped", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdClickThru")
            // All three arguments go through untouched, and url and id may be null. This class
            // does not open the URL itself, whatever the value of playerHandles.
            eventListener.onAdClickThru(url, id, playerHandles)
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdClickThru", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdVolumeChange(volume: Int) {
        try {
            // Unlike the other events, this one includes its value, the volume, in the debug log.
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVolumeChange $volume")
            eventListener.onAdVolumeChange(volume)
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdVolumeChange", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onHandshakeVersion(version: String?) {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onHandshakeVersion")
            // version may be null; it is forwarded without parsing or validation.
            eventListener.onHandshakeVersion(version)
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onHandshakeVersion", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdPaused() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdPaused")
            eventListener.onAdPaused()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdPaused", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdPlaying() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdPlaying")
            eventListener.onAdPlaying()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdPlaying", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdVideoStart() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoStart")
            eventListener.onAdVideoStart()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdVideoStart", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdVideoFirstQuartile() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoQuartile")
            eventListener.onAdVideoFirstQuartile()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdVideoFirstQuartile", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdVideoMidpoint() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoMidpoint")
            eventListener.onAdVideoMidpoint()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdVideoMidpoint", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdVideoThirdQuartile() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoThirdQuartile")
            eventListener.onAdVideoThirdQuartile()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdVideoThirdQuartile", exc)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun onAdVideoComplete() {
        try {
            BMALog.d("BMAS:VPAID_EVENTS", "onAdVideoComplete")
            // Like every event here, completion is delivered once per JavaScript call with no
            // deduplication, so repeated calls from the page reach the listener repeatedly.
            eventListener.onAdVideoComplete()
        } catch (exc: Exception) {
            BMALog.w("BMAS", "onAdVideoComplete", exc)
        }
    }
}
