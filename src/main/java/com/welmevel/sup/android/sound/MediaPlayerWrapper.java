/*
 * Wraps the platform MediaPlayer and keeps its own copy of the player state, so each overridden
 * call is checked against that state before it reaches the platform. Calls that are legal run
 * directly and update the state. Calls made before preparation finishes are stored in actionQueue
 * and replayed by onPrepared. Calls the state forbids are reported through illegalStateWaiter, and
 * calls in ERROR or END are dropped. The listeners set in the constructor drive the asynchronous
 * moves to PREPARED, PLAYBACK_COMPLETED and ERROR, and pass completion and errors on to the
 * optional waiters. The expected order is setAudioFileSource, then prepareAsync or prepare, then
 * the playback calls.
 */
package com.welmevel.sup.android.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.sound.actions.SoundAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayerWrapper extends MediaPlayer {

    private static final String DEBUG_TAG = MediaPlayerWrapper.class.getName();

    /**
     * Only setState changes this, and it starts as IDLE, the state of a newly built player.
     */
    private State state = State.IDLE;
    /**
     * Calls postponed until preparation finishes. Each entry is given this wrapper when it is
     * replayed, so it passes through the same state checks again.
     */
    private final List<SoundAction> actionQueue = new ArrayList<>();
    /**
     * When null, completion is only recorded in the state.
     */
    @Nullable
    private final SoundCompletionWaiter completionWaiter;
    /**
     * When null, errors are left unconsumed, so the platform goes on to call the completion
     * listener.
     */
    @Nullable
    private final SoundErrorWaiter errorWaiter;
    /**
     * Required; it receives every call that is rejected or that throws.
     */
    private final SoundIllegalStateWaiter illegalStateWaiter;
    private final SupLogger logger;
    /**
     * Asset path opened by setAudioFileSource and added to every log line.
     */
    private final String file;

    public MediaPlayerWrapper(final String audioFile,
            final @Nullable SoundCompletionWaiter completionWaiter,
            final @Nullable SoundErrorWaiter errorWaiter,
            final SoundIllegalStateWaiter illegalStateWaiter,
            final SupLogger logger) {
        // Every listener points back at this object, so the state follows the platform's
        // asynchronous events from the first call on.
        setOnBufferingUpdateListener(this::onBufferingUpdate);
        setOnCompletionListener(this::onCompletion);
        setOnErrorListener(this::onError);
        setOnInfoListener(this::onInfo);
        setOnPreparedListener(this::onPrepared);
        file = audioFile;
        this.completionWaiter = completionWaiter;
        this.errorWaiter = errorWaiter;
        this.illegalStateWaiter = illegalStateWaiter;
        this.logger = logger;
    }

    /**
     * Every state change passes through here, so each transition is logged together with the file.
     */
    private void setState(final State state) {
        logger.d(DEBUG_TAG, "Media Player State: " + state + " (" + file + ")");
        this.state = state;
    }

    /**
     * From IDLE it opens the asset and gives the platform its descriptor, offset and length, then
     * moves to INITIALIZED. An IO or argument failure becomes AudioFileNotLoadedException and
     * leaves the state at IDLE. From any loaded state it only resets to IDLE, so a second call is
     * needed to load the file. During PREPARING or after END it does nothing.
     */
    public void setAudioFileSource(final AssetManager assetManager) throws AudioFileNotLoadedException {
        switch (state) {
            case IDLE:
                // try-with-resources closes the asset descriptor as soon as setDataSource returns
                // or throws.
                try (final AssetFileDescriptor descriptor = assetManager.openFd(file)) {
                    setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                    setState(State.INITIALIZED);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("setDataSource", e);
                } catch (final IOException | IllegalArgumentException e) {
                    throw new AudioFileNotLoadedException();
                }
                break;

            case INITIALIZED:
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case PREPARED:
            case ERROR:
            case STARTED:
                // unregister file (by resetting)
                reset();
                break;

            case PREPARING:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Only INITIALIZED and STOPPED may prepare. The other playable states are reported as illegal,
     * while PREPARING, ERROR and END are ignored without a report.
     */
    @Override
    public void prepare() throws IOException {

        logger.w(DEBUG_TAG, "Prepare blocks the UI thread. Consider using prepareAsync.");

        switch (state) {

            case INITIALIZED:
            case STOPPED:
                try {
                    super.prepare();
                    // The state is set after the super call, so a platform call that throws leaves
                    // the old state in place.
                    setState(State.PREPARED);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("prepare", e);
                }
                break;

            case IDLE:
            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
                // A null cause marks that the wrapper rejected the call itself, without asking the
                // platform.
                onIllegalStateExecution("prepare", null);
                break;

            case PREPARING:
            case ERROR:
            case END:
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Uses the same state rules as prepare, but the state becomes PREPARING. The move to PREPARED,
     * with the replay of queued actions, comes later in onPrepared.
     */
    @Override
    public void prepareAsync() {

        switch (state) {

            case INITIALIZED:
            case STOPPED:
                try {
                    super.prepareAsync();
                    setState(State.PREPARING);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("prepareAsync", e);
                }
                break;

            case IDLE:
            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
                onIllegalStateExecution("prepareAsync", null);
                break;

            case PREPARING:
            case ERROR:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Looping can be set in every state short of ERROR and END. During PREPARING the value is
     * captured in a queued action instead.
     */
    @Override
    public void setLooping(final boolean looping) {

        switch (state) {

            case IDLE:
            case INITIALIZED:
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case PREPARED:
            case STARTED:
                try {
                    super.setLooping(looping);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("setLooping", e);
                }
                break;

            case PREPARING:
                // enqueue until prepared (handled in onPrepared)
                actionQueue.add((instance) -> instance.setLooping(looping));
                break;

            case ERROR:
            case END:
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Uses the same state rules as setLooping. The two channel values are captured together when
     * the call is queued.
     */
    @Override
    public void setVolume(final float leftVolume, final float rightVolume) {

        switch (state) {

            case IDLE:
            case INITIALIZED:
            case STOPPED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case PREPARED:
            case STARTED:
                try {
                    super.setVolume(leftVolume, rightVolume);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("setVolume", e);
                }
                break;

            case PREPARING:
                // enqueue until prepared (handled in onPrepared)
                actionQueue.add((instance) -> instance.setVolume(leftVolume, rightVolume));
                break;

            case ERROR:
            case END:
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Any runtime exception from the platform call, for example after release, reads as not
     * playing, so this can be asked in every state.
     */
    @Override
    public boolean isPlaying() {
        try {
            return super.isPlaying();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Unlike the setters, IDLE and INITIALIZED also queue here, because the platform accepts seeks
     * only once prepared. A seek while STOPPED is dropped, not queued.
     */
    @Override
    public void seekTo(final int msec) {

        switch (state) {

            case IDLE:
            case INITIALIZED:
            case PREPARING:
                // enqueue until prepared (handled in onPrepared)

                actionQueue.add((mp) -> mp.seekTo(msec));
                break;

            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
                try {
                    super.seekTo(msec);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("seekTo", e);
                }
                break;

            case STOPPED:
            case ERROR:
            case END:
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);

        }
    }

    /**
     * Builds a message from the operation, the current state and the file. The cause is null when
     * the wrapper refused the call itself, and is the caught exception otherwise.
     */
    private void onIllegalStateExecution(final String operation, @Nullable final Throwable cause) {
        final String msg = operation + " get called in an illegal state (state: " + state + ", file: " + file + ")";
        illegalStateWaiter.onSoundIllegalStateExecution(msg, cause);
    }

    /**
     * Postpones the function call if the player is not prepared yet and applies it once it is prepared.
     */
    @Override
    public void start() {

        // In INITIALIZED or STOPPED, prepareAsync first moves the state to PREPARING, and
        // onPrepared then replays the queued start. For example, start() right after
        // setAudioFileSource ends in STARTED once preparation completes.
        switch (state) {

            case IDLE:
            case INITIALIZED:
            case STOPPED:
                // enqueue until prepared (handled in onPrepared)
                prepareAsync();
                // At replay the method reference is bound to this wrapper, so the overridden start
                // runs and sets STARTED.
                actionQueue.add(MediaPlayer::start);
                break;

            case PAUSED:
            case PLAYBACK_COMPLETED:
            case PREPARED:
            case STARTED:
                try {
                    super.start();
                    // A start while already STARTED is still passed to the platform and keeps the
                    // state.
                    setState(State.STARTED);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("start", e);
                }
                break;

            case PREPARING:
                // enqueue until prepared (handled in onPrepared)
                actionQueue.add(MediaPlayer::start);
                break;

            case ERROR:
            case END:
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }

    }

    /**
     * Postpones the function call if the player is not started yet and applies it at a later time.
     */
    @Override
    public void pause() {

        // The cases separated by blank lines fall through, so all four states before playback
        // queue the pause.
        switch (state) {
            case IDLE:

            case INITIALIZED:

            case PREPARING:

            case PREPARED:
                // enqueue until prepared (handled in onPrepared)
                actionQueue.add(MediaPlayer::pause);
                break;

            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
                try {
                    super.pause();
                    setState(State.PAUSED);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("pause", e);
                }
                break;

            case STOPPED:
                // ignore
                break;

            case ERROR:
            case END:
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Postpones the function call if the player is not prepared yet and applies it once it is prepared.
     */
    @Override
    public void stop() {
        // Queued until preparation finishes. From any prepared or playing state, STOPPED included,
        // it calls the platform and sets STOPPED. From there only prepare, prepareAsync, start or
        // reset lead on.
        switch (state) {

            case IDLE:
            case INITIALIZED:
            case PREPARING:
                // enqueue until prepared (handled in onPrepared)

                actionQueue.add(MediaPlayer::stop);
                break;

            case PAUSED:
            case PLAYBACK_COMPLETED:
            case PREPARED:
            case STARTED:
            case STOPPED:
                try {
                    super.stop();
                    setState(State.STOPPED);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("stop", e);
                }
                break;

            case ERROR:
            case END:
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void release() {
        super.release();
        setState(State.END);
    }

    /**
     * Ignores the function call if the player is an unsupported state
     */
    @Override
    public void reset() {

        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
            case STARTED:
            case STOPPED:
            case ERROR:
                try {
                    super.reset();
                    setState(State.IDLE);
                } catch (final IllegalStateException e) {
                    onIllegalStateExecution("reset", e);
                }
                break;

            case PREPARING:
            case END:
                // ignore
                break;

            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Runs all function calls that were postponed and empties the queue.
     */
    public void applyActions() {
        // The queue is copied and cleared before running, because replayed actions call back into
        // this wrapper and may add to actionQueue. For example, a pause replayed while PREPARED
        // queues itself again. Iterating the live list would fail, so new entries wait for the
        // next applyActions.
        final List<SoundAction> copy = new ArrayList<>(actionQueue);
        actionQueue.clear();
        for (final SoundAction action : copy) {
            action.run(this);
        }
    }

    /**
     * Turns an info code into its constant name for logging. Codes not listed fall back to showing
     * the raw number.
     */
    private String getMediaInfoMessage(final int what) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                return "MEDIA_INFO_UNKNOWN";
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return "MEDIA_INFO_VIDEO_RENDERING_START";
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                return "MEDIA_INFO_VIDEO_TRACK_LAGGING";
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                return "MEDIA_INFO_BUFFERING_START";
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                return "MEDIA_INFO_BUFFERING_END";
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                return "MEDIA_INFO_BAD_INTERLEAVING";
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                return "MEDIA_INFO_NOT_SEEKABLE";
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                return "MEDIA_INFO_METADATA_UPDATE";
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                return "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                return "MEDIA_INFO_SUBTITLE_TIMED_OUT";
            case 703:
                return "MEDIA_INFO_NETWORK_BANDWIDTH";
            default:
                return "undefined media info (what: " + what + ")";
        }
    }

    /**
     * The state is set to PREPARED before the replay, so queued calls take their direct branches
     * instead of being queued again.
     */
    private void onPrepared(final MediaPlayer mediaPlayer) {
        logger.d(DEBUG_TAG, "onPrepared (" + file + ")");
        setState(State.PREPARED);
        applyActions();
    }

    private boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        logger.d(DEBUG_TAG, getMediaInfoMessage(what) + "(extra: " + extra + ")");
        return false; // we do not consume the info
    }

    /**
     * Always moves to ERROR first. Returning true tells the platform the error was handled, while
     * false (no errorWaiter) lets it go on to call onCompletion.
     */
    private boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        setState(State.ERROR);
        if (errorWaiter != null) {
            errorWaiter.onError(mediaPlayer, what, extra);
            return true; // we consume the error
        }
        return false;
    }

    /**
     * PLAYBACK_COMPLETED still allows start, seekTo, pause and stop to run directly.
     */
    private void onCompletion(final MediaPlayer mediaPlayer) {
        setState(State.PLAYBACK_COMPLETED);
        if (completionWaiter != null) {
            completionWaiter.onCompletion(mediaPlayer);
        }
    }

    private void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percentage) {
        logger.d(DEBUG_TAG, "onBufferingUpdate | percentage: " + percentage + " (" + file + ")");
    }

    /**
     * Thrown from the default branch of each state switch. Every switch lists all State constants,
     * so this is reached only if a constant is added without a case.
     */
    private static class UnsupportedMediaPlayerStateException extends UnsupportedOperationException {
        public UnsupportedMediaPlayerStateException(final State state) {
            super("unsupported player state: " + state);
        }
    }

    /**
     * The value changes only through setState.
     */
    private enum State {
        IDLE, // The initial idle state of a MediaPlayer immediately after it is constructed or after reset is called.
        INITIALIZED, // The state of a MediaPlayer immediately after setDataSource has been called successfully.
        PREPARING, // The state of a MediaPlayer immediately after prepareAsync() is called.
        PREPARED, // The state of a MediaPlayer when it is ready to play the media resource it has been provided with.
        STARTED, // The state of a MediaPlayer while it is playing.
        STOPPED, // The state of a MediaPlayer when playback is stopped. It must call prepare or prepareAsync first.
        PAUSED, // The state of a MediaPlayer when its playback is paused.
        PLAYBACK_COMPLETED, // The state of a MediaPlayer when the end of the stream has been reached.
        ERROR, // The state of a MediaPlayer when there was an error and it could not continue.
        END, // The state of a MediaPlayer when it has been released.
    }
}
