// Stand-in for the Eltetor ad SDK's EltetorAd interface and its BaseAdListener callbacks, written
// from how the SDK's ad classes use them. Plain, not the real SDK.
package com.eltetor.mobileadssdk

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
