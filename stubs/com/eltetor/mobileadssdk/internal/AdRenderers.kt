// Stand-ins for the Eltetor ad SDK's video and HTML ad renderers, the ad WebView and the
// measurement (OMID) session. The video renderer finds the media file's URL in the VAST content
// (nothing else of it is read) and gives it a VideoPlayerController; the HTML one loads the ad's
// html into a WebView that the ad page can report VPAID events to. Both report the ad opened. No
// tracking or measurement is done. Plain, not the real SDK.
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.eltetor.mobileadssdk.common.VpaidJsInterface

enum class ObstructionPurpose { CLOSE_AD, VIDEO_CONTROLS }

/** Only records the views registered as friendly obstructions. */
class OmidSession {
    val friendlyObstructions = mutableListOf<Pair<View, ObstructionPurpose>>()

    fun addFriendlyObstruction(view: View, purpose: ObstructionPurpose, reason: String) {
        friendlyObstructions += view to purpose
    }
}

class AdWebView(context: Context) : WebView(context) {
    var adState = 0
        private set

    fun pauseAd() = onPause()

    fun resumeAd() = onResume()

    fun setAdState(state: Int) {
        adState = state
    }
}

abstract class AdRenderer(protected val adEventHandler: Handler, protected val context: Context) {
    var adData: AdData? = null
        private set
    var adListener: FullscreenAdController? = null
    var eventListener: FullscreenAdController? = null
    var progressListener: FullscreenAdController? = null
    val omidSession: OmidSession? = OmidSession()
    var isPaused = false
        private set

    fun init(adData: AdData) {
        this.adData = adData
    }

    abstract fun createAdView(): View

    /** The stand-in ad data carries no companion. */
    fun createCompanionAdView(): CompanionAdView? = null

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    abstract fun destroy()
}

class VideoAdRenderer(adEventHandler: Handler, context: Context) : AdRenderer(adEventHandler, context) {
    var playerController: VideoPlayerController? = null
    var isPlaybackCompleted = false

    override fun createAdView(): View {
        val mediaUrl = MEDIA_FILE.find(adData?.vastContent ?: "")?.groupValues?.get(1) ?: ""
        val player = VideoPlayerController(context, mediaUrl, this).also { playerController = it }
        adEventHandler.post { adListener?.onAdOpened() }
        return FrameLayout(context).apply { addView(player.playerView) }
    }

    fun onPlaybackStarted() = eventListener?.onVideoStarted()

    fun onPlaybackProgress(timeMs: Int, durationMs: Int) = progressListener?.onVideoProgress(timeMs, durationMs)

    fun onPlaybackCompleted() {
        isPlaybackCompleted = true
        eventListener?.onVideoCompleted()
    }

    override fun destroy() {
        playerController?.exoPlayer?.release()
        playerController?.exoPlayer = null
    }
}

class HtmlAdRenderer(adEventHandler: Handler, context: Context) : AdRenderer(adEventHandler, context) {
    var adWebView: AdWebView? = null
    var isStarted = false
    var isCompleted = false
    var hasResumed = false
    var pausedByLifecycle = false
    var resumedByLifecycle = false

    override fun createAdView(): View = AdWebView(context).also {
        it.settings.javaScriptEnabled = true
        it.addJavascriptInterface(VpaidJsInterface(PageEvents()), "VpaidJsInterface")
        it.loadDataWithBaseURL(null, adData?.html ?: "", "text/html", "utf-8", null)
        adWebView = it
        isStarted = true
        adEventHandler.post { adListener?.onAdOpened() }
    }

    override fun destroy() {
        adWebView?.destroy()
        adWebView = null
    }

    /**
     * What the ad page reports; the bridge calls arrive off the main thread, so each is posted.
     * The other VPAID events keep AdEventListener's defaults.
     */
    private inner class PageEvents : VpaidJsInterface.AdEventListener() {
        override fun onAdImpression() {
            adEventHandler.post { eventListener?.onImpression() }
        }

        override fun onAdVideoStart() {
            adEventHandler.post {
                isStarted = true
                eventListener?.onVideoStarted()
            }
        }

        override fun onAdVideoComplete() {
            adEventHandler.post {
                isCompleted = true
                eventListener?.onVideoCompleted()
            }
        }

        override fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean) {
            adEventHandler.post { eventListener?.onClicked() }
        }
    }
}

private val MEDIA_FILE = Regex("<MediaFile[^>]*>\\s*([^<\\s]+)\\s*</MediaFile>")
