package com.welmevel.sup.android.sound;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one SupMediaPlayer per sound file name and forwards the page's sound calls to it. Every
 * failure is told to the page through jsInterface.onSoundError; nothing is thrown to the caller.
 *
 * Threading: the page's calls arrive on the WebView's JavaBridge thread, while the players, their
 * listeners and their fade Handler belong to the main thread. Each operation therefore runs on the
 * main looper: directly when the caller is already on it (the activity's lifecycle calls, and
 * tests under Robolectric), otherwise posted to a main-looper Handler. Posts from the bridge keep
 * their order. The players map is touched only on the main thread, so it needs no locking.
 */
public class SoundManager {

    private static final String DEBUG_TAG = SoundManager.class.getName();

    private final SupMainActivity activity;
    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the file name exactly as the page passed it, which is also the asset path.
     */
    private final Map<String, SupMediaPlayer> players = new HashMap<>();
    /**
     * True between onStop (or onDestroy) and the next onStart or onResume. A register posted from
     * the bridge can run after onStop because lifecycle calls run directly; its player is then
     * released at once so it does not play while the activity is stopped, and the next onStart
     * mounts it like the others.
     */
    private boolean stopped = false;

    public SoundManager(final SupMainActivity activity, final SupJavascriptInterface jsInterface, final SupLogger logger) {
        this.activity = activity;
        this.jsInterface = jsInterface;
        this.logger = logger;
    }

    /**
     * Creates and prepares the player for fileName, an asset path such as "sounds/click.wav".
     * looping is fixed for the life of the registration.
     */
    public void register(@Nullable final String fileName, final boolean looping) {
        runOnMainThread(() -> {
            if (isNull(fileName, "register")) {
                return;
            }
            if (players.containsKey(fileName)) {
                reportError(SoundError.ALREADY_REGISTERED, "register: sound is already registered (file: " + fileName + ")");
                return;
            }

            final SupMediaPlayer player;
            try {
                player = new SupMediaPlayer(fileName, looping, activity, jsInterface, logger);
            } catch (final AudioFileNotLoadedException e) {
                reportError(SoundError.NOT_FOUND, "register: sound file could not be loaded from the assets (file: " + fileName + ")");
                return;
            } catch (final RuntimeException e) {
                final String msg = "register: player could not be created (file: " + fileName + ")";
                reportError(SoundError.PLAYER_INITIALIZATION_FAILED, msg + ": " + e);
                activity.recordException(msg, e);
                return;
            }

            players.put(fileName, player);
            if (stopped) {
                player.release();
            }
        });
    }

    public void play(@Nullable final String fileName) {
        runOnMainThread(() -> {
            final SupMediaPlayer player = getRegisteredPlayer(fileName, "play");
            if (player != null) {
                player.start();
            }
        });
    }

    public void pause(@Nullable final String fileName) {
        runOnMainThread(() -> {
            final SupMediaPlayer player = getRegisteredPlayer(fileName, "pause");
            if (player != null) {
                player.pause();
            }
        });
    }

    public void stop(@Nullable final String fileName) {
        runOnMainThread(() -> {
            final SupMediaPlayer player = getRegisteredPlayer(fileName, "stop");
            if (player != null) {
                player.stop();
            }
        });
    }

    /**
     * newVolume must lie in 0..1 (NaN is rejected). It is the gain for both channels.
     */
    public void volume(@Nullable final String fileName, final float newVolume) {
        runOnMainThread(() -> {
            final SupMediaPlayer player = getRegisteredPlayer(fileName, "volume");
            if (player == null) {
                return;
            }
            if (!isValidVolume(newVolume)) {
                reportError(SoundError.VOLUME_DATA_MALFORMED, "volume: volume must be within 0..1 (file: " + fileName + ", volume: " + newVolume + ")");
                return;
            }
            player.volume(newVolume);
        });
    }

    /**
     * from and to must both lie in 0..1 (NaN is rejected). durationSeconds is passed on unchecked;
     * SupMediaPlayer replaces any fade still running on the same file.
     */
    public void fade(@Nullable final String fileName, final float from, final float to, final float durationSeconds) {
        runOnMainThread(() -> {
            final SupMediaPlayer player = getRegisteredPlayer(fileName, "fade");
            if (player == null) {
                return;
            }
            if (!isValidVolume(from) || !isValidVolume(to)) {
                reportError(SoundError.VOLUME_DATA_MALFORMED, "fade: from and to must be within 0..1 (file: " + fileName + ", from: " + from + ", to: " + to + ")");
                return;
            }
            player.fade(from, to, durationSeconds);
        });
    }

    public void onStart() {
        runOnMainThread(this::mountAll);
    }

    public void onResume() {
        // onStart has usually mounted everything already; mount does nothing on a live player.
        runOnMainThread(this::mountAll);
    }

    /**
     * Releases every player but keeps it registered. Each player remembers its volume, position
     * and whether it was playing, so the next mount picks up where it stopped.
     */
    public void onStop() {
        runOnMainThread(() -> {
            stopped = true;
            releaseAll();
        });
    }

    /**
     * Releases every player and forgets the registrations, so the page has to register again.
     */
    public void onDestroy() {
        runOnMainThread(() -> {
            stopped = true;
            releaseAll();
            players.clear();
        });
    }

    private void mountAll() {
        stopped = false;
        for (final SupMediaPlayer player : players.values()) {
            try {
                player.mount();
            } catch (final AudioFileNotLoadedException e) {
                // The player stays released and registered, so the next onStart or onResume
                // tries again.
                reportError(SoundError.NOT_FOUND, "mount: sound file could not be loaded from the assets (file: " + player.getSoundFile() + ")");
            }
        }
    }

    private void releaseAll() {
        for (final SupMediaPlayer player : players.values()) {
            player.release();
        }
    }

    /**
     * Returns null, after reporting IS_NULL or IS_NOT_REGISTERED, when there is no player to call.
     */
    @Nullable
    private SupMediaPlayer getRegisteredPlayer(@Nullable final String fileName, final String operation) {
        if (isNull(fileName, operation)) {
            return null;
        }
        final SupMediaPlayer player = players.get(fileName);
        if (player == null) {
            reportError(SoundError.IS_NOT_REGISTERED, operation + ": sound is not registered (file: " + fileName + ")");
        }
        return player;
    }

    private boolean isNull(@Nullable final String fileName, final String operation) {
        if (fileName == null) {
            reportError(SoundError.IS_NULL, operation + ": file name is null");
            return true;
        }
        return false;
    }

    /**
     * Written so that NaN fails too, since every comparison with NaN is false.
     */
    private static boolean isValidVolume(final float volume) {
        return volume >= 0.f && volume <= 1.f;
    }

    private void reportError(final SoundError error, final String message) {
        logger.w(DEBUG_TAG, error + " | " + message);
        jsInterface.onSoundError(error, message);
    }

    /**
     * A posted task is out of reach of the bridge method's try/catch, and an exception escaping it
     * would end the app on the main thread. So any RuntimeException is recorded and told to the
     * page as PLAYER_ERROR here, for direct runs as well.
     */
    private void runOnMainThread(final Runnable operation) {
        final Runnable guarded = () -> {
            try {
                operation.run();
            } catch (final RuntimeException e) {
                final String msg = "sound operation failed: " + e;
                logger.e(DEBUG_TAG, msg, e);
                activity.recordException(msg, e);
                jsInterface.onSoundError(SoundError.PLAYER_ERROR, msg);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            mainHandler.post(guarded);
        }
    }
}
