package com.welmevel.sup.android.sound;

/**
 * The sound file could not be attached to a player: it is missing from the app's assets, cannot
 * be opened as a file descriptor, or the player refused it. Carries no message; callers know the
 * file name.
 */
public class AudioFileNotLoadedException extends Exception {

    public AudioFileNotLoadedException() {
        super();
    }
}
