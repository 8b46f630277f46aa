/*
 * Rewarded ad facade: every call is delegated to an AdController created for the REWARDED format,
 * and that controller loads, shows and holds the listener. AdListener supplies empty defaults, so
 * subclasses override only the events they need, and it adds onUserRewarded to the shared
 * callbacks.
 */
package com.eltetor.mobileadssdk

import android.content.Context
import com.eltetor.mobileadssdk.internal.AdController
import com.eltetor.mobileadssdk.internal.AdInfo

class EltetorRewardedAd(adUnitId: String, context: Context) : EltetorAd {
    private val manager = AdController(adUnitId, context, AdInfo.AdFormat.REWARDED)

    abstract class AdListener : EltetorAd.BaseAdListener {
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

        // This is open rather than an override, so it is not a member of BaseAdListener. It does
        // nothing unless a subclass overrides it.
        open fun onUserRewarded(adUnitId: String) {

        }
    }

    /**
     * Set the listener to be notified when events from this ad occur.
     */
    fun setAdListener(listener: AdListener) {
        // The listener is stored on the same controller that loads and shows the ad.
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
