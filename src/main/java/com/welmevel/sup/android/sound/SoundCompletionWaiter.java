package com.welmevel.sup.android.sound;

import android.media.MediaPlayer;

/**
 * Told by MediaPlayerWrapper when playback reaches the end of the stream. The wrapper is already
 * in PLAYBACK_COMPLETED when this is called, so starting again from here is allowed.
 */
public interface SoundCompletionWaiter {

    void onCompletion(MediaPlayer mp);
}
