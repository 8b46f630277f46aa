package com.welmevel.sup.android.sound;

import android.media.MediaPlayer;

/**
 * Told by MediaPlayerWrapper when the platform player reports an error. The wrapper is already in
 * ERROR and consumes the error, so no onCompletion follows. what and extra are the platform's
 * MediaPlayer.OnErrorListener codes.
 */
public interface SoundErrorWaiter {

    void onError(MediaPlayer mp, int what, int extra);
}
