// Stand-in for AndroidX media3's ExoPlayer and its Builder: it keeps position, volume,
// playWhenReady, the media item and the listeners in fields, and decodes or plays nothing.
// Plain, not the real library.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

class ExoPlayer private constructor(private val mediaSourceFactory: DefaultMediaSourceFactory?) : Player {
    class Builder(private val context: Context) {
        private var mediaSourceFactory: DefaultMediaSourceFactory? = null

        fun setMediaSourceFactory(factory: DefaultMediaSourceFactory): Builder =
            apply { mediaSourceFactory = factory }

        fun build() = ExoPlayer(mediaSourceFactory)
    }

    private val listeners = mutableListOf<Player.Listener>()
    private var mediaItem: MediaItem? = null

    var playWhenReady = false
    var volume = 1f
    var currentPosition = 0L
        private set
    var currentMediaItemIndex = 0
        private set

    fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        currentMediaItemIndex = mediaItemIndex
        currentPosition = positionMs
    }

    fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        this.mediaItem = mediaItem
        if (resetPosition) seekTo(0, 0L)
    }

    fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    /** Nothing to load: the stand-in never plays, so no listener is ever called. */
    fun prepare() {}

    fun release() {
        listeners.clear()
        mediaItem = null
    }
}
