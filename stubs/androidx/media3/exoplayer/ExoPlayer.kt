// Stand-in for AndroidX media3's ExoPlayer and its Builder: it decodes nothing, and "plays" any
// media item for PLAYBACK_MS of main-looper time, telling its listeners when it starts playing
// and when it has ended. Plain, not the real library.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

class ExoPlayer private constructor(context: Context, private val mediaSourceFactory: DefaultMediaSourceFactory?) : Player {
    class Builder(private val context: Context) {
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null

        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory): Builder =
            apply { mediaSourceFactory = factory }

        fun build() = ExoPlayer(context, mediaSourceFactory)
    }

    private val handler = Handler(context.mainLooper)
    private val listeners = mutableListOf<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var position = 0L
    /** The uptime at which the playing item was at position 0; null while not playing. */
    private var playingSince: Long? = null

    var playWhenReady = false
    var volume = 1f
    /** Nothing is decoded, so every item lasts the same. */
    val duration = PLAYBACK_MS
    val currentPosition: Long
        get() = playingSince?.let { minOf(duration, SystemClock.uptimeMillis() - it) } ?: position
    var currentMediaItemIndex = 0
        private set

    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        currentMediaItemIndex = mediaItemIndex
        position = positionMs
    }

    fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        this.mediaItem = mediaItem
        if (resetPosition) seekTo(0, 0L)
    }

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    /** Starts playing from the current position when there is an item and playWhenReady is set. */
    fun prepare() {
        if (mediaItem == null || !playWhenReady || position >= duration) return
        playingSince = SystemClock.uptimeMillis() - position
        handler.post { listeners.toList().forEach { it.onIsPlayingChanged(true) } }
        handler.postDelayed({
            position = duration
            playingSince = null
            listeners.toList().forEach {
                it.onIsPlayingChanged(false)
                it.onPlaybackStateChanged(Player.STATE_ENDED)
            }
        }, duration - position)
    }

    fun release() {
        position = currentPosition
        playingSince = null
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        mediaItem = null
    }

    private companion object {
        const val PLAYBACK_MS = 5000L
    }
}
