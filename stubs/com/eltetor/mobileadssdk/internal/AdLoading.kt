// Stand-ins for the Eltetor ad SDK's loading side (AdLoader, AdController, AdInfo, AdData,
// CacheManager, ErrorCode). There is no ad server behind them: initialization succeeds unless the
// api key is blank, and loading caches one placeholder ad for the unit, which showAd opens in
// FullscreenAdActivity: for a rewarded unit a video ad whose media file is a few bytes of its own
// (nothing decodes them), which EltetorDownloadService is asked to download; otherwise a plain HTML
// ad. Plain, not the real SDK.
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import com.eltetor.mobileadssdk.EltetorAd
import com.eltetor.mobileadssdk.EltetorMobileAds
import com.eltetor.mobileadssdk.EltetorRewardedAd
import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity
import com.eltetor.mobileadssdk.common.BMALog
import com.eltetor.mobileadssdk.player.EltetorDownloadService
import java.io.File

/** Codes and messages are this stand-in's own numbering, not the real SDK's. */
enum class ErrorCode(val code: Int, val message: String) {
    INVALID_API_KEY(1, "The api key is blank"),
    AD_NOT_AVAILABLE(3, "No loaded ad to show"),
    AD_IDENTIFIER_EXTRA_MISSING(4, "The AD_IDENTIFIER extra is missing"),
    UNIT_ID_EXTRA_MISSING(5, "The UNIT_ID extra is missing"),
    COULD_NOT_GET_AD_DATA(6, "Could not get the ad data"),
    DATADOG_NOT_INITIALIZED(7, "DataDog could not be initialized"),
}

object AdInfo {
    enum class AdFormat { INTERSTITIAL, REWARDED }
}

/** The owner is the controller that loaded the ad, whose listener hears it opened and closed. */
class AdData(val vastContent: String?, val html: String?, val owner: AdController? = null)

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

/** Loaded ads by unit ID and ad identifier; an ad is taken out when it is shown. */
object CacheManager {
    private val ads = HashMap<Pair<String, Int>, Any>()

    fun putAd(unitId: String, adIdentifier: Int, ad: Any) {
        ads[unitId to adIdentifier] = ad
    }

    fun hasAd(unitId: String, adIdentifier: Int) = (unitId to adIdentifier) in ads

    fun <T> popAd(unitId: String, adIdentifier: Int, type: Class<T>): T? =
        ads.remove(unitId to adIdentifier)?.let { type.cast(it) }
}

/**
 * Keeps the listener and the identifier of its loaded ad. Results are posted to the main thread,
 * as a network answer would arrive, rather than called back from inside loadAd/showAd.
 */
class AdController(private val adUnitId: String, context: Context, private val format: AdInfo.AdFormat) {
    var listener: EltetorAd.BaseAdListener? = null

    private val context = context.applicationContext ?: context
    private val handler = Handler(context.mainLooper)
    private var adIdentifier = -1

    fun isAvailable() = CacheManager.hasAd(adUnitId, adIdentifier)

    fun loadAd() {
        adIdentifier = nextAdIdentifier++
        val ad = if (format == AdInfo.AdFormat.REWARDED) {
            videoAd()
        } else {
            AdData(null, "<html><body style=\"background:#1565c0;color:#fff\"><h1>Ad</h1><p>$format $adUnitId</p></body></html>", this)
        }
        CacheManager.putAd(adUnitId, adIdentifier, ad)
        BMALog.d("BMAS", "$format $adUnitId: placeholder ad $adIdentifier loaded")
        handler.post { listener?.onAdLoaded(adUnitId) }
    }

    fun showAd() {
        if (!isAvailable()) {
            handler.post { listener?.onAdShowFailed(adUnitId, ErrorCode.AD_NOT_AVAILABLE.message) }
            return
        }
        context.startActivity(Intent(context, FullscreenAdActivity::class.java)
            .putExtra("AD_IDENTIFIER", adIdentifier)
            .putExtra("UNIT_ID", adUnitId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun videoAd(): AdData {
        val media = File(context.cacheDir, "placeholder-ad-video.mp4")
        media.writeText("placeholder video of the ad stand-in")
        val mediaUrl = Uri.fromFile(media)
        DownloadService.sendAddDownload(context, EltetorDownloadService::class.java, DownloadRequest(mediaUrl), false)
        val vast = "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>" +
            "<MediaFile type=\"video/mp4\">$mediaUrl</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"
        return AdData(vast, null, this)
    }

    fun onOpened() = listener?.onAdOpened(adUnitId)

    fun onImpression() = listener?.onAdImpression(adUnitId)

    fun onClicked() = listener?.onAdClicked(adUnitId)

    fun onVideoStarted() = listener?.onAdVideoStarted(adUnitId)

    fun onVideoCompleted() = listener?.onAdVideoCompleted(adUnitId)

    /** A rewarded ad watched to its end rewards its listener before the listener hears it closed. */
    fun onClosed(watchedToEnd: Boolean) {
        if (watchedToEnd && format == AdInfo.AdFormat.REWARDED) {
            (listener as? EltetorRewardedAd.AdListener)?.onUserRewarded(adUnitId)
        }
        listener?.onAdClosed(adUnitId)
    }

    private companion object {
        var nextAdIdentifier = 0
    }
}
