package com.eltetor.mobileadssdk

import android.content.Context
import com.eltetor.mobileadssdk.internal.AdController
import com.eltetor.mobileadssdk.internal.AdInfo

/**
 * Represents an interstitial ad.
 */
class EltetorInterstitialAd(adUnitId: String, context: Context) : EltetorAd {
    /**
     * The controller is fixed to the interstitial format, and every public call below only
     * forwards to it, so availability, loading and showing behaviour lives there.
     */
    private val manager = AdController(adUnitId, context, AdInfo.AdFormat.INTERSTITIAL)


    /**
     * Interface definition for a callback to be invoked when a given ad loads, displays
     * or encounters an error.
     */
    abstract class AdListener : EltetorAd.BaseAdListener {
        // Every callback has an empty body, so a subclass overrides only the events it cares about
        // and the rest are ignored.
        override fun onAdClicked(adUnitId: String) {
        }

        override fun onAdClosed(adUnitId: String) {
        }

        override fun onAdImpression(adUnitId: String) {
        }

        override fun onAdLoadFailed(adUnitId: String, message: String?) {
        }

        override fun onAdLoaded(adUnitId: String) {
        }

        override fun onAdOpened(adUnitId: String) {
        }

        override fun onAdShowFailed(adUnitId: String, message: String?) {
        }

        override fun onAdVideoCompleted(adUnitId: String) {
        }

        override fun onAdVideoStarted(adUnitId: String) {
        }
    }

    /**
     * Set the listener to be notified when events from this ad occur.
     */
    fun setAdListener(listener: AdListener) {
        manager.listener = listener
    }

    override fun isAvailable(): Boolean {
        return manager.isAvailable()
    }

    override fun loadAd() {
        manager.loadAd()
    }

    override fun showAd() {
        manager.showAd()
    }

}
