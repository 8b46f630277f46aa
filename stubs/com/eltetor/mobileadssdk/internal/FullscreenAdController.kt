// Stand-ins for the Eltetor ad SDK's fullscreen-ad controller, its callbacks interface and the
// close/mute click actions. The controller holds the renderers and tells the ad's loader when it
// opens and closes; an error is recorded and closes the ad. Plain, not the real SDK.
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

    /** The ad is on screen: its loader's listener hears it, and the close button shows. */
    fun onAdOpened() {
        owner?.onOpened()
        callbacks.showCloseButton()
    }

    fun close() {
        owner?.onClosed()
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
