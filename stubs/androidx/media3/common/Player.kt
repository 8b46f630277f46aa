// Stand-in for AndroidX media3's Player interface, its Listener (the two callbacks the ad SDK's
// listener takes) and the playback state it reports at the end. Plain, not the real library.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}

        fun onPlaybackStateChanged(playbackState: Int) {}
    }

    companion object {
        const val STATE_ENDED = 4
    }
}
