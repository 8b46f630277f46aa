package com.welmevel.sup.android.sound.actions;

import android.media.MediaPlayer;

/**
 * A player call held back by MediaPlayerWrapper until the player is prepared. run gets the
 * wrapper itself, so a queued call goes through the wrapper's state checks again.
 */
@FunctionalInterface
public interface SoundAction {

    void run(MediaPlayer player);
}
