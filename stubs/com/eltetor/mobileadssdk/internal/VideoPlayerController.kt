// Stand-ins for the Eltetor ad SDK's video player controller, its player listener and the
// download-manager holder, on top of the media3 stand-ins: nothing is downloaded or played.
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

class VideoPlayerController(val context: Context, val videoUrl: String) {
    val handler = Handler(context.mainLooper)

    /** The stand-in player makes no progress, so there is nothing to report. */
    val progressRunnable = Runnable {}

    val playerView = PlayerView(context)
    var exoPlayer: ExoPlayer? = null
    var playbackPosition = 0L
    var mediaItemIndex = 0
    var volume = 1f

    val downloadManager: DownloadManager by lazy {
        DownloadManagerHolder.initialize(context)
        DownloadManagerHolder.manager!!
    }

    val dataSourceFactory = object : DataSource.Factory {}

    fun onError(e: Exception) {
        BMALog.w("BMAS", "Video player error", e)
    }

    companion object {
        fun toMediaItem(request: DownloadRequest) = MediaItem(request.uri)
    }
}

/** Player.Listener has no callbacks in the stand-in, so this only keeps its two references. */
class PlayerEventListener(val playerController: VideoPlayerController, val exoPlayer: ExoPlayer) : Player.Listener
