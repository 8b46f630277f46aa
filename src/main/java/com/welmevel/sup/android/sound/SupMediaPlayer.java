/*
 * Manages one sound asset for the app. It builds a MediaPlayerWrapper, starts its asynchronous
 * preparation, and acts as that wrapper's completion, error and illegal-state waiter, passing
 * events on to jsInterface and activity. release frees the wrapper but keeps the looping flag,
 * volume, playing flag, position and any unfinished fade, so mount can build a new wrapper and
 * restore them. Volume fades run as FadeRunnable steps posted on a main-looper Handler. While
 * released, playback calls do nothing, though volume still stores its value.
 */
package com.welmevel.sup.android.sound;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

public class SupMediaPlayer implements SoundCompletionWaiter, SoundErrorWaiter, SoundIllegalStateWaiter {

    /**
     * A fade is split into this many equal steps. For example, fade(0, 1, 2) posts four runs 500
     * ms apart that set 0.25, 0.5, 0.75 and 1.0.
     */
    private static final int FADE_STEP_COUNT = 4;
    private static final String DEBUG_TAG = SupMediaPlayer.class.getName();
    private final String soundFile;
    private final boolean loop;
    private final SupMainActivity activity;
    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;

    /**
     * Last volume set through volume or a fade; mount restores it.
     */
    private float volume = 1.f;
    private boolean isPlaying = false;
    private boolean released = false;
    private final Handler fadeHandler = new Handler(Looper.getMainLooper());
    private @Nullable FadeRunnable fadeRunnable = null;
    private @Nullable MediaPlayerWrapper mediaPlayer = null;
    /**
     * Playback position in milliseconds, saved by release only when the player was playing.
     */
    private int currentPosition = 0;

    public SupMediaPlayer(
            final String soundFile,
            final boolean loop,
            final SupMainActivity activity,
            final SupJavascriptInterface jsInterface,
            final SupLogger logger) throws AudioFileNotLoadedException {
        this.soundFile = soundFile;
        this.loop = loop;
        this.activity = activity;
        this.jsInterface = jsInterface;
        this.logger = logger;
        register();
        // register leaves the wrapper preparing, so this looping value is queued and applied once
        // preparation finishes. A failed asset load throws out of the constructor.
        this.mediaPlayer.setLooping(loop);
    }

    public String getSoundFile() {
        return soundFile;
    }

    /**
     * Register the audio file to the media player wrapper. We use an asynchronous approach. In case the file gets played
     * before it is prepared, it will be completed to the point required (prepared, started, playing, ...) in the
     * callbacks of the MediaPlayerWrapper
     * @throws AudioFileNotLoadedException Exception regarding the file loading
     */
    public void register() throws AudioFileNotLoadedException {
        logger.d(DEBUG_TAG, "register: " + soundFile + "(loop: " + loop + ")");
        // Passing this three times makes this object every waiter. Wrapper errors are therefore
        // always consumed and never followed by a completion call.
        this.mediaPlayer = new MediaPlayerWrapper(soundFile, this, this, this, logger);
        this.mediaPlayer.setAudioFileSource(this.activity.getAssets());
        this.mediaPlayer.prepareAsync();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        logger.d(DEBUG_TAG,"onCompletion: " + soundFile);
        jsInterface.onSoundEnd(soundFile);
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        // This only logs and records. The wrapper has already moved to ERROR, where playback calls
        // are ignored until reset.
        String msg =
            "SupMediaPlayer | onError | what: "
            + what
            + ", extra: "
            + extra
            + " file:"
            + this.getSoundFile()
            + ", details: https://developer.android.com/reference/android/media/MediaPlayer.OnErrorListener";
        logger.e(DEBUG_TAG, msg);
        activity.recordErrorMessage(msg);
    }

    /**
     * Attaches the player object (possibly) to the app again
     * @throws AudioFileNotLoadedException Exception regarding the file loading
     */
    public void mount() throws AudioFileNotLoadedException {
        // Acts only after release, so calling mount on a live player leaves it untouched.
        if (!released) {
            return;
        }

        logger.d(DEBUG_TAG, "mount: " + soundFile
            + "(loop:" + loop
            + "/volume:" + volume
            + "/isPlaying:" + isPlaying
            + "/" + currentPosition
            + ")");
        register();
        // The new wrapper is PREPARING, so looping, volume and seek are queued, and start joins
        // the queue behind them. Once prepared, playback resumes at the saved position.
        this.mediaPlayer.setLooping(loop);
        this.mediaPlayer.setVolume(volume, volume);
        this.mediaPlayer.seekTo(currentPosition);

        if (this.isPlaying) {
            start();
        }

        // The kept fadeRunnable continues from the step it had reached.
        if (fadeRunnable != null) {
            proceedFading();
        }

        // Set last, so if register throws the object stays released and a later mount tries again.
        released = false;
    }

    /**
     * Releases the player object (possibly) from app
     */
    public void release() {
        if (released) {
            return;
        }

        if (mediaPlayer != null) {
            // Read before the wrapper is released, since the released wrapper reports not playing.
            isPlaying = mediaPlayer.isPlaying();

            if (isPlaying) {
                currentPosition = mediaPlayer.getCurrentPosition();
            }

            mediaPlayer.release();
        }

        mediaPlayer = null;
        // Removes pending fade steps but keeps fadeRunnable, so mount can continue the fade.
        pauseFading();

        logger.d(DEBUG_TAG, "release: " + soundFile
            + "(loop:" + loop
            + "/volume:" + volume
            + "/isPlaying:" + isPlaying
            + "/currentPosition:" + currentPosition
            + ")");

        released = true;
    }

    /**
     * Callback for player functions that were called in an illegal state
     * @param message Error message
     * @param cause Cause for the error (will be null in case the error is not caused by an exception)
     */
    @Override
    public void onSoundIllegalStateExecution(final String message, final Throwable cause) {
        // Every illegal-state report reaches JS as PLAYER_ERROR. The record keeps the exception
        // when there is one.
        jsInterface.onSoundError(SoundError.PLAYER_ERROR, message);
        if (cause == null) {
            activity.recordErrorMessage(message);
        } else {
            activity.recordException(message, cause);
        }
    }

    public void start() {
        logger.d(DEBUG_TAG, "play: " + soundFile);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        logger.d(DEBUG_TAG, "pause: " + soundFile);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        logger.d(DEBUG_TAG, "stop: " + soundFile);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    public void volume(final float newVolume) {
        logger.d(DEBUG_TAG, "volume: " + soundFile + " current: " + this.volume + " new:" + newVolume);

        // An unchanged volume is skipped. While released only the field changes, and mount applies
        // it later.
        if (this.volume == newVolume) {
            return;
        }

        if (mediaPlayer != null) {
            mediaPlayer.setVolume(newVolume, newVolume);
        }

        this.volume = newVolume;
    }

    /**
     * stopFading drops the fade, while pauseFading removes only its pending posts. Only fade steps
     * are posted on this handler, so removing all its callbacks affects nothing else.
     */
    private void stopFading() {
        pauseFading();
        this.fadeRunnable = null;
    }

    private void pauseFading() {
        fadeHandler.removeCallbacksAndMessages(null);
    }

    public void fade(final float from, final float to, final float duration) {
        logger.d(DEBUG_TAG, "fade: " + soundFile);
        // Any running fade is cancelled first, so two fades never post steps at the same time.
        stopFading();
        this.fadeRunnable = new FadeRunnable(from, to, duration);
        proceedFading();
    }

    private void proceedFading() {
        // Each step, the first included, waits a quarter of the total duration, so the volume does
        // not jump at once.
        fadeHandler.postDelayed(fadeRunnable, (long) (fadeRunnable.durationMillis / FADE_STEP_COUNT));
    }

    private class FadeRunnable implements Runnable {
        private final float from;

        private final float to;
        private final float durationMillis;
        private int step;

        public FadeRunnable(final float from, final float to, final float duration) {
            // duration is given in seconds and stored here as milliseconds.
            this.durationMillis = 1000 * duration;
            this.to = to;
            this.from = from;
            this.step = 1;
        }

        @Override
        public void run() {
            final float steps = FADE_STEP_COUNT;
            final float difference = this.to - this.from;
            final float stepValue = difference / steps;
            // Steps 1 to 3 set from + stepValue × step, and the last step sets to exactly, so no
            // float drift is left.
            boolean isDone = step >= FADE_STEP_COUNT;
            // Without a player the fade ends at once and the volume stays unchanged.
            if (mediaPlayer == null) {
                isDone = true;
            } else {
                // Writes the outer volume field, so volume() comparisons and mount see the faded
                // level.
                volume = isDone ? to : from + (stepValue * step);
                mediaPlayer.setVolume(volume, volume);
            }
            logger.d(DEBUG_TAG, "fade | from:" + from + " to: " + to + " step:" + step + " duration:" + durationMillis + " volume: " + volume);
            if (!isDone) {
                ++step;
                proceedFading();
            } else {
                stopFading();
                fadeRunnable = null;
            }
        }
    }
}
