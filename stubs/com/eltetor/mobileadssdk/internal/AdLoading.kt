// Stand-ins for the Eltetor ad SDK's loading side (AdLoader, AdController, AdInfo, AdData,
// CacheManager, ErrorCode). There is no ad engine behind them: initialization succeeds unless the
// api key is blank, no ad is ever filled and nothing is cached. Plain, not the real SDK.
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import com.eltetor.mobileadssdk.EltetorAd
import com.eltetor.mobileadssdk.EltetorMobileAds
import com.eltetor.mobileadssdk.common.BMALog

/** Codes and messages are this stand-in's own numbering, not the real SDK's. */
enum class ErrorCode(val code: Int, val message: String) {
    INVALID_API_KEY(1, "The api key is blank"),
    NO_FILL(2, "No ad available to fill the request"),
    AD_NOT_AVAILABLE(3, "No loaded ad to show"),
    AD_IDENTIFIER_EXTRA_MISSING(4, "The AD_IDENTIFIER extra is missing"),
    UNIT_ID_EXTRA_MISSING(5, "The UNIT_ID extra is missing"),
    COULD_NOT_GET_AD_DATA(6, "Could not get the ad data"),
    DATADOG_NOT_INITIALIZED(7, "DataDog could not be initialized"),
}

object AdInfo {
    enum class AdFormat { INTERSTITIAL, REWARDED }
}

class AdData(val vastContent: String?, val html: String?)

object AdLoader {
    fun initialize(
        context: Context, apiKey: String, adapterVersion: String, adapterName: String,
        onCompletionListener: EltetorMobileAds.OnCompletionListener?
    ) {
        BMALog.i("BMAS", "initialize from $adapterName $adapterVersion")
        if (apiKey.isBlank()) {
            onCompletionListener?.onComplete(
                EltetorMobileAds.InitializationStatus.INITIALIZED_FAILURE, ErrorCode.INVALID_API_KEY.message
            )
        } else {
            onCompletionListener?.onComplete(EltetorMobileAds.InitializationStatus.INITIALIZED_SUCCESS, null)
        }
    }
}

/** Nothing is cached by the stand-in, so every pop finds nothing. */
object CacheManager {
    fun <T> popAd(unitId: String, adIdentifier: Int, type: Class<T>): T? = null
}

/**
 * Keeps the listener and never has an ad: results are posted to the main thread, as a network
 * answer would arrive, rather than called back from inside loadAd/showAd.
 */
class AdController(private val adUnitId: String, context: Context, private val format: AdInfo.AdFormat) {
    var listener: EltetorAd.BaseAdListener? = null

    private val handler = Handler(context.mainLooper)

    fun isAvailable() = false

    fun loadAd() {
        BMALog.d("BMAS", "$format $adUnitId: ${ErrorCode.NO_FILL.message}")
        handler.post { listener?.onAdLoadFailed(adUnitId, ErrorCode.NO_FILL.message) }
    }

    fun showAd() {
        handler.post { listener?.onAdShowFailed(adUnitId, ErrorCode.AD_NOT_AVAILABLE.message) }
    }
}
