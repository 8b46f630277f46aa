// Stand-in for AndroidX media3's PlayerView: a plain FrameLayout that holds the player it shows.
// It draws no video. Plain, not the real library.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null

    /** Nothing to pause: the stand-in has no video surface. */
    fun onPause() {}

    /** Nothing to resume: the stand-in has no video surface. */
    fun onResume() {}
}
