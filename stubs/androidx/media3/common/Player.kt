// Stand-in for AndroidX media3's Player interface and its Listener: empty markers that the
// ExoPlayer stand-in and the SDK's listener implement. Plain, not the real library.
package androidx.media3.common

interface Player {
    interface Listener
}
