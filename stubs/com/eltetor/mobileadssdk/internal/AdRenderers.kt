// Stand-ins for the Eltetor ad SDK's video and HTML ad renderers, the ad WebView and the
// measurement (OMID) session. The video renderer has no player (VAST is not parsed); the HTML one
// loads the ad's html into a WebView and reports it opened. No tracking or measurement is done.
// Plain, not the real SDK.
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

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
    /** Stays null: the stand-in does not read a media file out of the VAST content. */
    var playerController: VideoPlayerController? = null
    var isPlaybackCompleted = false

    override fun createAdView(): View = FrameLayout(context)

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
        it.loadDataWithBaseURL(null, adData?.html ?: "", "text/html", "utf-8", null)
        adWebView = it
        isStarted = true
        adEventHandler.post { adListener?.onAdOpened() }
    }

    override fun destroy() {
        adWebView?.destroy()
        adWebView = null
    }
}
