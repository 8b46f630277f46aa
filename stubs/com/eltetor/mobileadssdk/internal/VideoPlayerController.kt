// Stand-ins for the Eltetor ad SDK's video player controller, its player listener and the
// download-manager holder, on top of the media3 stand-ins: the player is built and fed by
// FullscreenAdActivity, and this controller passes its start, progress and end to the renderer.
// Plain, not the real SDK.
package com.eltetor.mobileadssdk.internal

import android.content.Context
import android.os.Handler
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.ui.PlayerView
import com.eltetor.mobileadssdk.common.BMALog

object DownloadManagerHolder {
    var manager: DownloadManager? = null
        private set

    /** Creates the manager on the first call only; the stand-in manager needs no context. */
    fun initialize(context: Context) {
        if (manager == null) manager = DownloadManager()
    }
}

class VideoPlayerController(val context: Context, val videoUrl: String, private val renderer: VideoAdRenderer) {
    val handler = Handler(context.mainLooper)

    /** Reports the player's position to the renderer while a player is set, a few times a second. */
    val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            val player = exoPlayer ?: return
            renderer.onPlaybackProgress(player.currentPosition.toInt(), player.duration.toInt())
            handler.postDelayed(this, 250)
        }
    }

    val playerView = PlayerView(context)
    var exoPlayer: ExoPlayer? = null
    var playbackPosition = 0L
    var mediaItemIndex = 0
    var volume = 1f
    /** A player rebuilt after a pause plays on; only the first start is the video's start. */
    private var started = false

    val downloadManager: DownloadManager by lazy {
        DownloadManagerHolder.initialize(context)
        DownloadManagerHolder.manager!!
    }

    val dataSourceFactory = object : DataSource.Factory {}

    fun onPlaying() {
        if (!started) {
            started = true
            renderer.onPlaybackStarted()
        }
    }

    fun onEnded() {
        handler.removeCallbacks(progressRunnable)
        renderer.onPlaybackCompleted()
    }

    fun onError(e: Exception) {
        BMALog.w("BMAS", "Video player error", e)
    }

    companion object {
        fun toMediaItem(request: DownloadRequest) = MediaItem(request.uri)
    }
}

/** Tells the controller when its player starts playing and when it has played to the end. */
class PlayerEventListener(val playerController: VideoPlayerController, val exoPlayer: ExoPlayer) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) playerController.onPlaying()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) playerController.onEnded()
    }
}
