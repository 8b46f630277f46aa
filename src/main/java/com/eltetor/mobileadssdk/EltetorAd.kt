package com.eltetor.mobileadssdk

/**
 * An ad that is loaded, then shown once. Its listener hears how loading and showing went.
 */
interface EltetorAd {
    interface BaseAdListener {
        fun onAdClicked(adUnitId: String)
        fun onAdClosed(adUnitId: String)
        fun onAdImpression(adUnitId: String)
        fun onAdLoadFailed(adUnitId: String, message: String?)
        fun onAdLoaded(adUnitId: String)
        fun onAdOpened(adUnitId: String)
        fun onAdShowFailed(adUnitId: String, message: String?)
        fun onAdVideoCompleted(adUnitId: String)
        fun onAdVideoStarted(adUnitId: String)
    }

    fun isAvailable(): Boolean
    fun loadAd()
    fun showAd()
}
