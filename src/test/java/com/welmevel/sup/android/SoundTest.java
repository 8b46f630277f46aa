/*
 * Drives the bridge's sound calls, directly or through actions the page queues, and watches the
 * effect on Robolectric's media players and on the onSoundEnd and onSoundError scripts. Before
 * each test, every source becomes a clip of DURATION ms that needs preparationDelay ms to prepare.
 * Only players of the app's own wrapper class are collected, so player() is the newest one the app
 * made. Timing is checked by advancing the main looper's clock. A clip ends exactly DURATION ms
 * after it starts, so tests step to one millisecond short and then onto the end.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import com.welmevel.sup.android.sound.MediaPlayerWrapper;
import com.welmevel.sup.android.sound.SoundError;

/**
 * Native sound as the page drives it: the bridge's sound calls on the bundled placeholder sound,
 * played by Robolectric's media player, which the host is told to know as a clip of DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private static final String CLICK = "sounds/click.wav";
    private static final String ON_END = "nativeAppInterface.onSoundEnd(";
    private static final String ON_ERROR = "nativeAppInterface.onSoundError(";
    private static final int DURATION = 1000;

    /** The host players the app created for its sounds, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The provider lambda reads this field when a source is set, not when it is installed. A test
     * may raise it before registering a sound, and 0 makes preparation finish on the next idle.
     */
    private int preparationDelay = 0;
    private RunningApp app;

    @Before
    public void launch() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, preparationDelay));
        // Media players created by anything other than the app's wrapper are left out, so index
        // order reflects only the app's sound players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (player instanceof MediaPlayerWrapper) {
                players.add(shadow);
            }
        });
        app = RunningApp.launch("");
        // The page is declared ready, with an empty game ID, before any sound call is made.
        app.clientReady("");
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void registeredSoundPlaysAndThePageIsToldWhenItEnds() {
        app.bridge().soundRegister(CLICK, false);
        app.bridge().soundPlay(CLICK);
        RunningApp.idle();
        assertEquals(State.STARTED, player().getState());

        // A clip of 1000 ms has not ended at 999 ms; the next millisecond completes it and
        // produces the single end call.
        idleFor(DURATION - 1);
        assertEquals(0, ends());
        idleFor(1);
        assertEquals(State.PLAYBACK_COMPLETED, player().getState());
        // The slash in the file name arrives escaped as \/, as the JSON encoder writes it.
        assertEquals(List.of("nativeAppInterface.onSoundEnd({\"soundFile\":\"sounds\\/click.wav\"});"), endCalls());
    }

    @Test
    public void pauseHoldsThePlaceStopEndsPlayingAndVolumeSetsTheGain() {
        SupAndroidInterface bridge = app.bridge();
        bridge.soundRegister(CLICK, false);
        bridge.soundPlay(CLICK);
        RunningApp.idle();
        bridge.soundVolume(CLICK, 0.5f);
        // One volume value sets the gain of both channels.
        assertEquals(0.5f, player().getLeftVolume(), 0f);
        assertEquals(0.5f, player().getRightVolume(), 0f);

        idleFor(400);
        bridge.soundPause(CLICK);
        assertEquals(State.PAUSED, player().getState());
        // Paused at 400 ms, the clip does not end even after twice its length passes. Resumed, it
        // needs the remaining 600 ms: nothing at 599, the end at 600.
        idleFor(2 * DURATION);
        assertEquals(0, ends());
        bridge.soundPlay(CLICK);
        idleFor(DURATION - 400 - 1);
        assertEquals(0, ends());
        idleFor(1);
        assertEquals(1, ends());

        // Played after completing, the clip starts from the beginning, and a stop at 400 ms
        // reports no end.
        bridge.soundPlay(CLICK);
        idleFor(400);
        bridge.soundStop(CLICK);
        assertEquals(State.STOPPED, player().getState());
        idleFor(2 * DURATION);
        assertEquals(1, ends());
        // played again after a stop, it is prepared anew (the host's player keeps the stopped
        // position where a device would start over, so the time to the end is not checked)
        bridge.soundPlay(CLICK);
        RunningApp.idle();
        assertEquals(State.STARTED, player().getState());
        idleFor(DURATION);
        assertEquals(2, ends());
    }

    @Test
    public void fadeReachesItsTargetInFourStepsOverItsDuration() {
        SupAndroidInterface bridge = app.bridge();
        bridge.soundRegister(CLICK, true);
        bridge.soundPlay(CLICK);
        RunningApp.idle();

        // Fading from 0 to 1 over 2 s in four steps moves the gain by 0.25 every 500 ms. Each step
        // is checked as not applied at 499 ms and applied at 500 ms.
        bridge.soundFade(CLICK, 0f, 1f, 2f);
        for (float step : new float[] {0.25f, 0.5f, 0.75f, 1f}) {
            idleFor(499);
            assertNotEquals(step, player().getLeftVolume(), 0f);
            idleFor(1);
            assertEquals(step, player().getLeftVolume(), 0f);
            assertEquals(step, player().getRightVolume(), 0f);
        }
        // the looping sound played on through the fade without ending
        assertEquals(State.STARTED, player().getState());
        assertEquals(0, ends());
    }

    @Test
    public void callsOnAnUnregisteredOrMissingSoundReachThePageAsErrors() throws Exception {
        SupAndroidInterface bridge = app.bridge();
        // Play before register reports not registered. Registering a missing file reports not
        // found, with the file's name in the message. Since that registration failed, the volume
        // call then reports not registered.
        bridge.soundPlay(CLICK);
        bridge.soundRegister("sounds/missing.wav", false);
        bridge.soundVolume("sounds/missing.wav", 0.5f);
        RunningApp.idle();

        List<JSONObject> errors = errors();
        assertEquals(3, errors.size());
        assertEquals(SoundError.IS_NOT_REGISTERED.getValue(), errors.get(0).getInt("code"));
        assertEquals(SoundError.NOT_FOUND.getValue(), errors.get(1).getInt("code"));
        assertEquals(SoundError.IS_NOT_REGISTERED.getValue(), errors.get(2).getInt("code"));
        assertTrue(errors.get(1).getString("message"), errors.get(1).getString("message").contains("missing.wav"));
        assertEquals(0, ends());
    }

    @Test
    public void aSecondRegisterANullNameAndVolumesOutsideZeroToOneAreRefused() throws Exception {
        SupAndroidInterface bridge = app.bridge();
        bridge.soundRegister(CLICK, false);
        RunningApp.idle();
        // The gain after the valid registration is kept to show that the refused volume calls left
        // it alone.
        float volume = player().getLeftVolume();

        bridge.soundRegister(CLICK, true);
        bridge.soundPlay(null);
        bridge.soundVolume(CLICK, 1.5f);
        // A NaN start volume is refused as malformed, just like 1.5.
        bridge.soundFade(CLICK, Float.NaN, 1f, 1f);
        idleFor(2 * DURATION);

        List<Integer> codes = new ArrayList<>();
        for (JSONObject error : errors()) {
            codes.add(error.getInt("code"));
        }
        assertEquals(List.of(SoundError.ALREADY_REGISTERED.getValue(), SoundError.IS_NULL.getValue(),
                SoundError.VOLUME_DATA_MALFORMED.getValue(), SoundError.VOLUME_DATA_MALFORMED.getValue()), codes);
        // The refused second registration created no new player.
        assertEquals(1, players.size());
        assertEquals(volume, player().getLeftVolume(), 0f);
        // the first registration stands, not looping
        bridge.soundPlay(CLICK);
        // Within one clip length it ends once, which shows the loop flag from the second
        // registration was ignored.
        idleFor(DURATION);
        assertEquals(1, ends());
    }

    @Test
    public void callsMadeWhileThePlayerPreparesApplyOnceItIsPrepared() {
        // With 300 ms of preparation, play and volume are called before the player is prepared. At
        // 299 ms it is still preparing; at 300 ms it starts with the 0.3 gain already applied.
        preparationDelay = 300;
        SupAndroidInterface bridge = app.bridge();
        bridge.soundRegister(CLICK, false);
        bridge.soundPlay(CLICK);
        bridge.soundVolume(CLICK, 0.3f);
        idleFor(299);
        assertEquals(State.PREPARING, player().getState());

        idleFor(1);
        assertEquals(State.STARTED, player().getState());
        assertEquals(0.3f, player().getLeftVolume(), 0f);
        idleFor(DURATION);
        assertEquals(1, ends());
    }

    @Test
    public void aSoundPlayingAtStopPlaysOnAfterStart() {
        SupAndroidInterface bridge = app.bridge();
        bridge.soundRegister(CLICK, false);
        bridge.soundPlay(CLICK);
        RunningApp.idle();
        bridge.soundVolume(CLICK, 0.5f);
        idleFor(400);

        // Stopping the activity ends the player, and no end is reported while it is stopped.
        app.controller.pause().stop();
        RunningApp.idle();
        assertEquals(State.END, player().getState());
        idleFor(2 * DURATION);
        assertEquals(0, ends());

        // Starting again creates a second player that keeps the earlier gain of 0.5 and the
        // position of 400 ms, so the end comes 600 ms later.
        app.controller.start().resume();
        RunningApp.idle();
        assertEquals(2, players.size());
        assertEquals(State.STARTED, player().getState());
        assertEquals(0.5f, player().getLeftVolume(), 0f);
        // on from where it was stopped
        idleFor(DURATION - 400 - 1);
        assertEquals(0, ends());
        idleFor(1);
        assertEquals(List.of("nativeAppInterface.onSoundEnd({\"soundFile\":\"sounds\\/click.wav\"});"), endCalls());
    }

    @Test
    public void soundActionsQueuedByThePageReachThePlayer() throws Exception {
        // All five actions arrive at one poll; the fade goes from 0.5 to 0.1 over 0.4 s.
        app.pageQueues(
                RunningApp.queuedAction("soundRegister", "{\"soundFile\":\"" + CLICK + "\",\"loop\":false}"),
                RunningApp.queuedAction("soundVolume", "{\"soundFile\":\"" + CLICK + "\",\"value\":0.5}"),
                RunningApp.queuedAction("soundFade", "{\"soundFile\":\"" + CLICK + "\",\"from\":0.5,\"to\":0.1,\"fadeDurationSecond\":0.4}"),
                RunningApp.queuedAction("soundPlay", "{\"soundFile\":\"" + CLICK + "\"}"),
                RunningApp.queuedAction("soundPause", "{\"soundFile\":\"" + CLICK + "\"}"));

        // the queue runs the actions on its own thread; the sound calls land on the main looper
        long deadline = System.currentTimeMillis() + 5000;
        // The wait is measured on the wall clock because the queue's thread runs outside the
        // looper's fake time. Its posts are run by idling the looper again on each pass, until the
        // player is paused or five seconds pass.
        while (players.isEmpty() || player().getState() != State.PAUSED) {
            assertTrue("queued sound actions not applied", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            RunningApp.idle();
        }
        assertEquals(0.5f, player().getLeftVolume(), 0f);
        idleFor(400);
        // Pausing does not halt the fade: 400 ms of looper time later, the fade's full length, the
        // gain has reached 0.1.
        assertEquals(0.1f, player().getLeftVolume(), 0f);
    }

    // --- helpers

    /** The arguments of every onSoundError the page was told, in order. */
    private List<JSONObject> errors() throws Exception {
        List<JSONObject> errors = new ArrayList<>();
        for (String script : app.page().scriptsWith(ON_ERROR)) {
            errors.add(new JSONObject(PageWebView.argumentOf(script, ON_ERROR)));
        }
        return errors;
    }

    private ShadowMediaPlayer player() {
        // Fails with a message rather than an index error when the app has made no player yet.
        assertTrue("no player created", !players.isEmpty());
        return players.get(players.size() - 1);
    }

    private int ends() {
        return app.page().scriptsWith(ON_END).size();
    }

    private List<String> endCalls() {
        List<String> calls = new ArrayList<>();
        for (String script : app.page().scriptsWith(ON_END)) {
            // Each script is cut from the call's prefix to its first semicolon, so the comparison
            // sees only the call's own text.
            int at = script.indexOf(ON_END);
            calls.add(script.substring(at, script.indexOf(';', at) + 1));
        }
        return calls;
    }

    /**
     * Moves the main looper's fake clock forward by this many ms and runs every task that falls
     * due by then.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
