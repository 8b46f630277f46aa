/*
 * Polls a JavaScript client on a repeating timer for a JSON array of queued actions and runs the
 * matching native handler for each one on a single background thread. Each timer tick either asks
 * the client for its queued actions or, if support is not yet confirmed or the client is not
 * ready, asks again whether the client has the getQueuedActions method. Results are parsed with
 * Gson into name and payload pairs. Each name is mapped by getActionExecutable to a handler that
 * reads fields from the payload and forwards them to the Android interface. Lifecycle methods
 * start and stop the timer, and cleanup also shuts the executor down, after which received batches
 * are ignored.
 */
package com.welmevel.sup.android.actionqueue;

import com.welmevel.sup.android.SupAndroidInterface;
import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupMainActivity;
import com.welmevel.sup.android.SupUtils;
import com.welmevel.sup.android.util.RepeatingTaskTimer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The native action queue polls queued actions, which can only come from JS.
 * Also, only native actions can be processed.
 */
public class SupNativeActionQueue {
    private static final String DEBUG_TAG = SupNativeActionQueue.class.getName();
    private final SupMainActivity activity;
    private final SupAndroidInterface androidInterface;
    private final SupJavascriptInterface jsInterface;
    private final SupUtils utils;
    private final RepeatingTaskTimer timer;

    private final Gson gson = new Gson();
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Written only by the callback passed in checkClientActionQueueSupport. It stays false until
     * the client answers, so early ticks send support checks instead of polls.
     */
    private boolean doesClientSupportActionQueue = false;

    public SupNativeActionQueue(SupMainActivity activity, SupAndroidInterface androidInterface, SupJavascriptInterface jsInterface, SupUtils utils) {
        this.activity = activity;
        this.androidInterface = androidInterface;
        this.jsInterface = jsInterface;
        this.utils = utils;
        // The interval argument is 1000 / 15, which integer division makes 66. The timer starts
        // here, so polling begins as soon as the queue is constructed.
        this.timer = new RepeatingTaskTimer(this::pollQueuedActions, 1000 / 15);
        timer.start();
    }

    public void checkClientActionQueueSupport() {
        // Each answer overwrites the flag, so a later false answer turns polling back into
        // repeated support checks.
        jsInterface.doesJSSupportMethod("getQueuedActions", x -> doesClientSupportActionQueue = x);
    }

    private void pollQueuedActions() {
        // Both conditions must hold. If the method is supported but the client is not ready, every
        // tick still re-sends the support check until readiness is reported.
        if (doesClientSupportActionQueue && jsInterface.getIsClientReady()) {
            jsInterface.callJSMethod("getQueuedActions", null, true, this::onQueuedActionsReceived);
        } else {
            checkClientActionQueueSupport();
        }
    }

    private void onQueuedActionsReceived(String result) {
        // After cleanup has called shutdownNow, submitting to the executor would throw
        // RejectedExecutionException, so late results are dropped here instead.
        if (executorService.isTerminated() || executorService.isShutdown()) {
            return;
        }
        final QueuedAction[] actions;
        try {
            // A malformed batch throws a Gson runtime exception, which is recorded and discards
            // the whole batch. For example,
            // [{"name":"soundPlay","jsonData":"{\"soundFile\":\"a.mp3\"}"}] yields one action
            // whose jsonData is still a string of JSON.
            actions = gson.fromJson(result, QueuedAction[].class);
        } catch (RuntimeException exception) {
            activity.recordException(exception);
            return;
        }
        // Gson returns null for null or empty input, so an empty response means nothing to run.
        if (actions == null) {
            return;
        }
        for (QueuedAction action : actions) {
            // Each action is a separate task on the one worker thread, so actions run one at a
            // time in array order. A failure in one task is recorded and does not stop the tasks
            // after it.
            executorService.submit(() -> {
                try {
                    // The payload is parsed a second time here. It must be a JSON object,
                    // otherwise getAsJsonObject throws IllegalStateException. An unknown action
                    // name also throws, from getActionExecutable, and both cases land in the catch
                    // below.
                    final JsonObject data = JsonParser.parseString(action.jsonData).getAsJsonObject();
                    getActionExecutable(action).run(data);
                } catch (RuntimeException exception) {
                    activity.recordException(exception);
                }
            });
        }
    }

    /**
     * Maps an action name to the handler with the same name. Any name not listed throws
     * UnsupportedOperationException, with the name and payload in the message. A null name makes
     * the string switch throw NullPointerException.
     */
    public QueuedActionExecutable getActionExecutable(QueuedAction action) {
        switch (action.name) {
            case "getNativeOffers":
                return this::getNativeOffers;
            case "onCheckout":
                return this::onCheckout;
            case "onNativePaymentValidated":
                return this::onNativePaymentValidated;
            case "setPersonalizedAdsConsent":
                return this::setPersonalizedAdsConsent;
            case "initIronSrc":
                return this::initIronSrc;
            case "initIronSrcWithAppKey":
                return this::initIronSrcWithAppKey;
            case "isRewardedVideoAvailable":
                return this::isRewardedVideoAvailable;
            case "showRewardedVideo":
                return this::showRewardedVideo;
            case "getRewardedVideoPlacementInfo":
                return this::getRewardedVideoPlacementInfo;
            case "areRewardedVideoPlacementsCapped":
                return this::areRewardedVideoPlacementsCapped;
            case "openExternalURL":
                return this::openExternalURL;
            case "openAppReview":
                return this::openAppReview;
            case "logNewRegistration":
                return this::logNewRegistration;
            case "logEvent":
                return this::logEvent;
            case "logTutorialEvent":
                return this::logTutorialEvent;
            case "logShopOpen":
                return this::logShopOpen;
            case "beforeLoadAnotherGame":
                return this::beforeLoadAnotherGame;
            case "shareSimpleMessage":
                return this::shareSimpleMessage;
            case "soundRegister":
                return this::soundRegister;
            case "soundPlay":
                return this::soundPlay;
            case "soundPause":
                return this::soundPause;
            case "soundStop":
                return this::soundStop;
            case "soundVolume":
                return this::soundVolume;
            case "soundFade":
                return this::soundFade;
            case "openFAQ":
                return this::openFAQ;
            case "openLiveSupportChat":
                return this::openLiveSupportChat;
            case "showInAppPromo":
                return this::showInAppPromo;
            default:
                throw new UnsupportedOperationException("Un-supported native queue action called." +
                        " action: " + action.name + " data: " + action.jsonData);

        }
    }

    /**
     * onStart and onResume both call start, so the timer may receive start while already running.
     */
    public void onStart() {
        timer.start();
    }

    public void onResume() {
        timer.start();
    }

    /**
     * Pausing or stopping only halts polling. Actions already submitted to the executor still run.
     */
    public void onPause() {
        timer.stop();
    }

    public void onStop() {
        timer.stop();
    }

    /**
     * shutdownNow interrupts the running task and discards queued ones. From then on,
     * onQueuedActionsReceived returns early.
     */
    public void cleanup() {
        timer.stop();
        executorService.shutdownNow();
    }

    /**
     * The handlers below read required keys with data.get(...).getAs...(). A missing key returns
     * null and throws NullPointerException, which the task's catch records. countryID and
     * psProductIDs are both required here.
     */
    private void getNativeOffers(JsonObject data) {
        final String countryId = data.get("countryID").getAsString();
        final String[] psProductIds = utils.jsonArrayToStringArray(data.getAsJsonArray("psProductIDs"));
        androidInterface.getNativeOffers(psProductIds, countryId);
    }

    private void onCheckout(JsonObject data) {
        final String checkoutData = data.get("checkoutData").getAsString();
        androidInterface.onCheckout(checkoutData);
    }

    private void onNativePaymentValidated(JsonObject data) {
        final String jsonReceipt = data.get("jsonReceipt").getAsString();
        androidInterface.onNativePaymentValidated(jsonReceipt);
    }

    private void openExternalURL(JsonObject data) {
        final String url = data.get("url").getAsString();
        androidInterface.openExternalURL(url);
    }

    private void openAppReview(JsonObject data) {
        androidInterface.openAppReview();
    }

    private void logNewRegistration(JsonObject data) {
        androidInterface.logNewRegistration();
    }

    /**
     * parametersJsonString is forwarded as a raw string and is not parsed here.
     */
    private void logEvent(JsonObject data) {
        final String method = data.get("method").getAsString();
        final String parametersJsonString = data.get("parametersJsonString").getAsString();
        androidInterface.logEvent(method, parametersJsonString);
    }

    /**
     * The payload key is "name", not "tutorialId".
     */
    private void logTutorialEvent(JsonObject data) {
        final String tutorialId = data.get("name").getAsString();
        androidInterface.logTutorialEvent(tutorialId);
    }

    private void logShopOpen(JsonObject data) {
        androidInterface.logShopOpen();
    }

    private void beforeLoadAnotherGame(JsonObject data) {
        final String gameId = data.get("gameID").getAsString();
        androidInterface.beforeLoadAnotherGame(gameId);
    }

    private void shareSimpleMessage(JsonObject data) {
        final String message = data.get("message").getAsString();
        androidInterface.shareSimpleMessage(message);
    }

    private void initIronSrc(JsonObject data) {
        final String userID = data.get("userID").getAsString();
        androidInterface.initIronSrc(userID);
    }

    /**
     * Both keys are required. They are read as userID then appKey, but passed to
     * initIronSrcWithAppKey as appKey first.
     */
    private void initIronSrcWithAppKey(JsonObject data) {
        final String userID = data.get("userID").getAsString();
        final String appKey = data.get("appKey").getAsString();
        androidInterface.initIronSrcWithAppKey(appKey, userID);
    }

    private void isRewardedVideoAvailable(JsonObject data) {
        androidInterface.isRewardedVideoAvailable();
    }

    /**
     * getAsBoolean accepts a JSON boolean such as true. A non-boolean value goes through Gson's
     * own conversion or throws.
     */
    private void setPersonalizedAdsConsent(JsonObject data) {
        final boolean hasPersonalizedAds = data.get("hasPersonalizedAds").getAsBoolean();
        androidInterface.setPersonalizedAdsConsent(hasPersonalizedAds);
    }

    private void showRewardedVideo(JsonObject data) {
        final String placementName = data.get("placementName").getAsString();
        androidInterface.showRewardedVideo(placementName);
    }

    /**
     * Both rewarded-video placement handlers read the "placementNames" array and convert it to a
     * String[] through utils.
     */
    private void getRewardedVideoPlacementInfo(JsonObject data) {
        final String[] placementIDs = utils.jsonArrayToStringArray(data.getAsJsonArray("placementNames"));
        androidInterface.getRewardedVideoPlacementInfo(placementIDs);
    }

    private void areRewardedVideoPlacementsCapped(JsonObject data) {
        final String[] placementIDs = utils.jsonArrayToStringArray(data.getAsJsonArray("placementNames"));
        // The action name uses "are…Capped", but the interface method it calls is
        // isRewardedVideoPlacementsCapped.
        androidInterface.isRewardedVideoPlacementsCapped(placementIDs);
    }

    /**
     * Every sound handler requires soundFile. soundRegister also requires a boolean loop.
     */
    private void soundRegister(JsonObject data) {
        final String soundFile = data.get("soundFile").getAsString();
        final boolean loop = data.get("loop").getAsBoolean();
        androidInterface.soundRegister(soundFile, loop);
    }

    private void soundPlay(JsonObject data) {
        final String soundFile = data.get("soundFile").getAsString();
        androidInterface.soundPlay(soundFile);
    }

    private void soundPause(JsonObject data) {
        final String soundFile = data.get("soundFile").getAsString();
        androidInterface.soundPause(soundFile);
    }

    private void soundStop(JsonObject data) {
        final String soundFile = data.get("soundFile").getAsString();
        androidInterface.soundStop(soundFile);
    }

    private void soundVolume(JsonObject data) {
        final String soundFile = data.get("soundFile").getAsString();
        final float value = data.get("value").getAsFloat();
        androidInterface.soundVolume(soundFile, value);
    }

    /**
     * All four keys are required. from, to and fadeDurationSecond are parsed as floats, so a
     * payload such as {"soundFile":"a.mp3","from":0,"to":1,"fadeDurationSecond":2} passes 0.0, 1.0
     * and 2.0.
     */
    private void soundFade(JsonObject data) {
        final String soundFile = data.get("soundFile").getAsString();
        final float from = data.get("from").getAsFloat();
        final float to = data.get("to").getAsFloat();
        final float fadeDurationSecond = data.get("fadeDurationSecond").getAsFloat();
        androidInterface.soundFade(soundFile, from, to, fadeDurationSecond);
    }

    /**
     * Unlike the other handlers, chatData is optional here. A missing key skips the call silently
     * instead of throwing. A JSON null value is not Java null, so getAsString would still throw on
     * it.
     */
    private void openFAQ(JsonObject data) {
        final JsonElement jsonElement = data.get("chatData");
        if (jsonElement != null) {
            final String chatData = jsonElement.getAsString();
            androidInterface.openFAQ(chatData);
        }
    }

    /**
     * Uses the same optional chatData rule as openFAQ.
     */
    private void openLiveSupportChat(JsonObject data) {
        final JsonElement jsonElement = data.get("chatData");
        if (jsonElement != null) {
            final String chatData = jsonElement.getAsString();
            androidInterface.openLiveSupportChat(chatData);
        }
    }

    private void showInAppPromo(JsonObject data) {
        androidInterface.showInAppPromo();
    }

    /**
     * Filled by Gson from each array element's "name" and "jsonData" keys. Both fields stay null
     * if a key is missing.
     */
    static class QueuedAction {
        private final String name;
        private final String jsonData;

        public QueuedAction(String name, String jsonData) {
            this.name = name;
            this.jsonData = jsonData;
        }
    }

    /**
     * Functional interface implemented by the handler method references returned from
     * getActionExecutable. It receives the already parsed payload object.
     */
    public interface QueuedActionExecutable {
        void run(JsonObject data);
    }
}
