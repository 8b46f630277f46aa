// Stand-ins for the Eltetor ad SDK's fullscreen-ad controller, its callbacks interface and the
// close/mute click actions. The controller holds the renderers, passes the ad's events on to the
// ad's loader and shows the countdown and the close button; an error is recorded and closes the
// ad. Plain, not the real SDK.
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.eltetor.mobileadssdk.common.BMALog

interface FullscreenAdCallbacks {
    fun updateCountdown(timeMs: Int, durationMs: Int)
    fun closeAd()
    fun addIconView(iconView: IconView)
    fun hideIconView()
    fun showCloseButton()
    fun showCompanionAd()
}

class FullscreenAdController(val context: Context, val callbacks: FullscreenAdCallbacks) {
    /** Main-thread handler the renderers are given for their ad events. */
    val adEventHandler = Handler(context.mainLooper)

    var videoAdRenderer: VideoAdRenderer? = null
    var htmlAdRenderer: HtmlAdRenderer? = null

    var errorCode: Int? = null
        private set

    fun setError(code: Int) {
        BMALog.w("BMAS", "Fullscreen ad error $code")
        errorCode = code
        callbacks.closeAd()
    }

    /** The controller that loaded the ad on screen. */
    private val owner get() = (htmlAdRenderer ?: videoAdRenderer)?.adData?.owner

    /** Set once the ad's video has played to its end. */
    private var watchedToEnd = false

    /** The ad is on screen: its loader's listener hears it. A video ad is closeable only at its end. */
    fun onAdOpened() {
        owner?.onOpened()
        if (videoAdRenderer == null) callbacks.showCloseButton()
    }

    fun onImpression() = owner?.onImpression()

    fun onClicked() = owner?.onClicked()

    fun onVideoStarted() = owner?.onVideoStarted()

    fun onVideoProgress(timeMs: Int, durationMs: Int) = callbacks.updateCountdown(timeMs, durationMs)

    fun onVideoCompleted() {
        watchedToEnd = true
        owner?.onVideoCompleted()
        callbacks.showCloseButton()
    }

    fun close() {
        owner?.onClosed(watchedToEnd)
        callbacks.closeAd()
    }
}

/** Closes the ad; the close button it is set on is shown only once the ad is closeable. */
class CloseClickAction(private val controller: FullscreenAdController) : View.OnClickListener {
    override fun onClick(view: View) = controller.close()
}

/** Toggles the video volume between 1 and 0 and relabels the button. */
class MuteClickAction(private val controller: FullscreenAdController) : View.OnClickListener {
    override fun onClick(view: View) {
        val playerController = controller.videoAdRenderer?.playerController ?: return
        playerController.volume = if (playerController.volume > 0f) 0f else 1f
        playerController.exoPlayer?.volume = playerController.volume
        (view as? TextView)?.text = if (playerController.volume > 0f) "Mute" else "Unmute"
    }
}
