/*
 * Shows one cached ad full screen. It hides the system bars, takes the ad named by the intent
 * extras from CacheManager, and builds either a video or an HTML renderer wired to a
 * FullscreenAdController. Over the ad view it stacks an optional companion view, a close/countdown
 * overlay and a mute button, and reports the overlays to the renderer's measurement session.
 * Lifecycle callbacks pause and resume whichever renderer exists; for video, the ExoPlayer is
 * released on pause after saving its position and rebuilt on resume. The controller calls back
 * through FullscreenAdCallbacks to update the countdown, reveal the close button, swap in the
 * companion, manage the icon and finish.
 */
package com.eltetor.mobileadssdk.adviews

import android.app.Activity
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.eltetor.mobileadssdk.internal.AdData
import com.eltetor.mobileadssdk.internal.CacheManager
import com.eltetor.mobileadssdk.internal.CloseClickAction
import com.eltetor.mobileadssdk.internal.CloseCountdownView
import com.eltetor.mobileadssdk.internal.CompanionAdView
import com.eltetor.mobileadssdk.internal.ErrorCode
import com.eltetor.mobileadssdk.internal.FullscreenAdCallbacks
import com.eltetor.mobileadssdk.internal.FullscreenAdController
import com.eltetor.mobileadssdk.internal.HtmlAdRenderer
import com.eltetor.mobileadssdk.internal.IconView
import com.eltetor.mobileadssdk.internal.MuteButtonView
import com.eltetor.mobileadssdk.internal.MuteClickAction
import com.eltetor.mobileadssdk.internal.ObstructionPurpose
import com.eltetor.mobileadssdk.internal.PlayerEventListener
import com.eltetor.mobileadssdk.internal.VideoAdRenderer
import com.eltetor.mobileadssdk.internal.VideoPlayerController

internal class FullscreenAdActivity : Activity(), FullscreenAdCallbacks {
    /**
     * Assigned only when a renderer produced a view; on the early-return path this and the other
     * lateinit views stay unassigned.
     */
    private lateinit var mainAdView: ViewGroup

    private lateinit var closeAndCountdownView: CloseCountdownView

    private lateinit var muteButtonView: MuteButtonView

    /**
     * Null when the renderer offers no companion, which makes showCompanionAd do nothing.
     */
    private var companionAdView: CompanionAdView? = null

    /**
     * Set only through addIconView, so hideIconView does nothing until an icon has been added.
     */
    private var iconView: IconView? = null

    private lateinit var rootLayout: RelativeLayout

    private lateinit var controller: FullscreenAdController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView at the end of onCreate, as Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.decorView.setBackgroundColor(Color.BLACK)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // API 30 and later use WindowInsetsController; with transient behavior, a swipe shows the
        // bars briefly and they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older releases use sticky immersive flags, and the layout flags let content draw
            // behind the hidden bars.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }

        // Created before the extras are read so that every failure below can be reported through
        // setError.
        controller = FullscreenAdController(this, this)

        // -1 is the missing-extra default, so a real identifier of -1 would be treated as missing.
        val adIdentifier = intent.getIntExtra("AD_IDENTIFIER", -1)
        val unitId = intent.getStringExtra("UNIT_ID")
        when {
            // The identifier is checked first: with both extras missing, only
            // AD_IDENTIFIER_EXTRA_MISSING is set.
            adIdentifier == -1 -> controller.setError(ErrorCode.AD_IDENTIFIER_EXTRA_MISSING.code)
            unitId == null -> controller.setError(ErrorCode.UNIT_ID_EXTRA_MISSING.code)
            else -> {
                // If no cached ad is returned, or it has neither video nor HTML, the error is set and
                // neither renderer is created.
                val cachedAd = CacheManager.popAd(unitId, adIdentifier, AdData::class.java)
                if (cachedAd == null) {
                    controller.setError(ErrorCode.COULD_NOT_GET_AD_DATA.code)
                } else if (cachedAd.vastContent != null && cachedAd.html == null) {
                    // The controller is each renderer's ad, event and progress listener, so all
                    // renderer callbacks reach it.
                    controller.videoAdRenderer = VideoAdRenderer(controller.adEventHandler, controller.context).apply {
                        init(cachedAd)
                        adListener = controller
                        eventListener = controller
                        progressListener = controller
                    }
                } else if (cachedAd.html != null) {
                    controller.htmlAdRenderer = HtmlAdRenderer(controller.adEventHandler, controller.context).apply {
                        init(cachedAd)
                        adListener = controller
                        eventListener = controller
                        progressListener = controller
                    }
                } else {
                    controller.setError(ErrorCode.COULD_NOT_GET_AD_DATA.code)
                }
            }
        }

        // Built before the early return below, so rootLayout is assigned even on the error path.
        rootLayout = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        }

        // Takes the video renderer's view when there is one, otherwise the HTML renderer's view.
        // With neither, an error has already closed the ad.
        val adView = controller.videoAdRenderer?.createAdView() ?: controller.htmlAdRenderer?.createAdView() ?: return
        // The renderer's view must be a ViewGroup, or this cast throws.
        mainAdView = adView as ViewGroup

        closeAndCountdownView = CloseCountdownView(controller.context, CloseClickAction(controller))
        muteButtonView = MuteButtonView(controller.context, MuteClickAction(controller))
        companionAdView = controller.videoAdRenderer?.createCompanionAdView()
            ?: controller.htmlAdRenderer?.createCompanionAdView()

        // Children added later draw on top, so the close and mute overlays sit above both the ad
        // and the companion.
        rootLayout.addView(mainAdView)
        companionAdView?.let {
            // Kept hidden until showCompanionAd swaps it in for the main view.
            it.visibility = View.GONE
            rootLayout.addView(it)
        }
        rootLayout.addView(closeAndCountdownView)
        // The listener goes on the decor view and later moves this button above the bottom system
        // bar.
        applyInsetsListener(muteButtonView)
        rootLayout.addView(muteButtonView)

        // Only one renderer is non-null, so each overlay is registered once, on the session of the
        // renderer in use.
        controller.videoAdRenderer?.omidSession?.addFriendlyObstruction(closeAndCountdownView, ObstructionPurpose.CLOSE_AD, "Countdown and close ad icon")
        controller.htmlAdRenderer?.omidSession?.addFriendlyObstruction(closeAndCountdownView, ObstructionPurpose.CLOSE_AD, "Countdown and close ad icon")
        controller.videoAdRenderer?.omidSession?.addFriendlyObstruction(muteButtonView, ObstructionPurpose.VIDEO_CONTROLS, "Mute Unmute control button")
        controller.htmlAdRenderer?.omidSession?.addFriendlyObstruction(muteButtonView, ObstructionPurpose.VIDEO_CONTROLS, "Mute Unmute control button")

        setContentView(rootLayout)
    }

    /**
     * The back press is ignored, so the ad leaves only through closeAd.
     */
    override fun onBackPressed() {
        // disable back button
    }

    override fun onDestroy() {
        // Renderers are torn down before the activity's own teardown.
        controller.videoAdRenderer?.destroy()
        controller.htmlAdRenderer?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        controller.videoAdRenderer?.pause()
        controller.htmlAdRenderer?.let { renderer ->
            if (!renderer.isPaused && renderer.isStarted && !renderer.isCompleted) {
                renderer.pause()
                renderer.pausedByLifecycle = true
                renderer.adWebView?.pauseAd()
            }
        }
        // Saves position and media item index, then releases the player and nulls the reference so
        // onResume builds a new one.
        controller.videoAdRenderer?.let { renderer ->
            if (!renderer.isPlaybackCompleted) {
                renderer.playerController?.let { playerController ->
                    playerController.handler.removeCallbacks(playerController.progressRunnable)
                    playerController.playerView.onPause()
                    try {
                        playerController.exoPlayer?.let { exoPlayer ->
                            playerController.playbackPosition = exoPlayer.currentPosition
                            playerController.mediaItemIndex = exoPlayer.currentMediaItemIndex
                            exoPlayer.release()
                        }
                        playerController.exoPlayer = null
                    } catch (e: Exception) {
                        // On any failure, polling stays off and the error goes to the player
                        // controller.
                        playerController.handler.removeCallbacks(playerController.progressRunnable)
                        playerController.onError(e)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Volume keys then adjust the music stream while the ad is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        controller.videoAdRenderer?.resume()
        controller.htmlAdRenderer?.let { renderer ->
            if (!renderer.hasResumed) {
                renderer.hasResumed = true
                renderer.adWebView?.setAdState(3)
            }
            // The mirror of onPause: only a paused, started, unfinished HTML ad is resumed.
            if (renderer.isPaused && renderer.isStarted && !renderer.isCompleted) {
                renderer.resume()
                renderer.resumedByLifecycle = true
                renderer.adWebView?.resumeAd()
            }
        }
        controller.videoAdRenderer?.let { renderer ->
            if (!renderer.isPlaybackCompleted) {
                renderer.playerController?.let { playerController ->
                    playerController.playerView.onResume()
                    try {
                        // The player is null after onPause released it, so a fresh one is built
                        // with the controller's data source factory.
                        if (playerController.exoPlayer == null) {
                            val mediaSourceFactory = DefaultMediaSourceFactory(playerController.context)
                                .setDataSourceFactory(playerController.dataSourceFactory)
                            val newPlayer = ExoPlayer.Builder(playerController.context)
                                .setMediaSourceFactory(mediaSourceFactory)
                                .build()
                            playerController.playerView.player = newPlayer
                            playerController.exoPlayer = newPlayer
                        }
                        playerController.exoPlayer?.let { exoPlayer ->
                            exoPlayer.playWhenReady = true
                            exoPlayer.volume = playerController.volume
                            // Seeking before setMediaItem with resetPosition false keeps the saved
                            // spot; for example, a pause at 7300 ms resumes at 7300 ms.
                            exoPlayer.seekTo(playerController.mediaItemIndex, playerController.playbackPosition)
                            val uri = Uri.parse(playerController.videoUrl)
                            // only a download that has not failed can be played back
                            val download = playerController.downloadManager.downloads[uri]
                            // The downloads map is keyed by the video URI; a missing or failed
                            // download leaves request null.
                            val request = if (download != null && download.state != Download.STATE_FAILED) {
                                download.request
                            } else {
                                null
                            }
                            // A null request makes the !! throw, and the catch below reports it
                            // through onError.
                            exoPlayer.setMediaItem(VideoPlayerController.toMediaItem(request!!), false)
                            // A listener is added to each newly built player, because the previous
                            // player was released.
                            exoPlayer.addListener(PlayerEventListener(playerController, exoPlayer))
                            exoPlayer.prepare()
                            // Restarts the progress polling that onPause removed.
                            playerController.handler.post(playerController.progressRunnable)
                        }
                    } catch (e: Exception) {
                        playerController.handler.removeCallbacks(playerController.progressRunnable)
                        playerController.onError(e)
                    }
                }
            }
        }
    }

    override fun updateCountdown(timeMs: Int, durationMs: Int) {
        // Whole seconds left plus one, by integer division: duration 15000 ms and time 4200 ms
        // give 10800 / 1000 + 1 = 11, and at time 15000 the text reads 1.
        closeAndCountdownView.countdownText.text = ((durationMs - timeMs) / 1000 + 1).toString()
    }

    /**
     * finish leads to onDestroy, which destroys the renderer.
     */
    override fun closeAd() = finish()

    override fun addIconView(iconView: IconView) {
        this.iconView = iconView
        rootLayout.addView(iconView)
    }

    override fun hideIconView() {
        iconView?.visibility = View.GONE
    }

    override fun showCloseButton() {
        // The countdown text is swapped for the close button, and the view is marked closeable.
        closeAndCountdownView.countdownText.visibility = View.GONE
        closeAndCountdownView.closeButton.visibility = View.VISIBLE
        closeAndCountdownView.isCloseable = true
    }

    override fun showCompanionAd() {
        companionAdView?.run {
            // The main ad view is hidden so the companion takes its place.
            mainAdView.visibility = View.GONE
            visibility = View.VISIBLE
        }
    }

    private fun applyInsetsListener(muteView: MuteButtonView) {
        // The insets are returned unchanged; the listener only reads the bottom system-bar inset.
        window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insets.getInsets(WindowInsets.Type.systemBars()).bottom
            } else {
                @Suppress("DEPRECATION")
                insets.systemWindowInsetBottom
            }
            // The margin changes only for a positive inset; for example, a 48 px bottom bar gives
            // a 48 px margin, and a zero inset leaves the earlier margin in place.
            if (bottom > 0) {
                muteView.layoutParams
                    ?.let { it as RelativeLayout.LayoutParams }
                    ?.apply { bottomMargin = bottom }
            }
            insets
        }
    }
}
