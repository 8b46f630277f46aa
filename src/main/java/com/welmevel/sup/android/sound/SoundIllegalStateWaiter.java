package com.welmevel.sup.android.sound;

import androidx.annotation.Nullable;

/**
 * Told by MediaPlayerWrapper instead of an IllegalStateException reaching the caller. cause is
 * null when the wrapper rejected the call from its own state without asking the platform.
 */
public interface SoundIllegalStateWaiter {

    void onSoundIllegalStateExecution(String message, @Nullable Throwable cause);
}
