/*
 * Sets up the app's main screen. It builds the ad manager and the shared AppContext, prepares the
 * main web view, clears notifications, starts prediction tracking, handles any deep link and
 * initializes ads, then fetches the advertising ID when Google Play Services is usable. When the
 * web client reports ready, it requests the push token and tells the ad manager. It also sends
 * errors to both the app logger and Crashlytics, opens the Play in-app review, supplies the Google
 * billing service and forwards resume and pause to the ad manager.
 */
package com.welmevel.sup.android;

import com.welmevel.sup.android.ads.AdManager;
import com.welmevel.sup.android.billing.BillingService;
import com.welmevel.sup.android.billing.GoogleBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends SupMainActivity {

    private AdManager adManager;

    private final static String DEBUG_TAG = "com.welmevel.sup.android.MainActivity";

    @Override
    public void initialize() {

        setContentView(R.layout.activity_main);

        // The ad manager must exist before AppContext, which receives it, and every later step
        // reads appContext, so this order must be kept.
        adManager = new AdManager(this);
        appContext = new AppContext(this, new ResourceProvider(this), adManager);
        appContext.getSupWebViewManager().setupMainWebView();
        appContext.getSupNotificationManager().RemoveAllNotifications();

        initializeFirebasePredictionTracker();

        HandleDeepLink(getIntent());

        RemoveSoftNavigationBar();

        adManager.initialize();

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int googlePlayServicesResult = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than ConnectionResult.SUCCESS, such as services missing or out of date,
        // skips the advertising ID lookup.
        if (googlePlayServicesResult == ConnectionResult.SUCCESS) {
            getGoogleAdvertisingIDAndStore();
        }
    }

    /**
     * @param ex checked or runtime Exception to be reported to Firebase
     */
    @Override
    public void recordException(Throwable ex) {

        // An empty message is passed so both overloads share one logging and reporting path.
        recordException("", ex);
    }

    /**
     * @param ex checked or runtime Exception to be reported to Firebase
     */
    @Override
    public void recordException(String message, Throwable ex) {

        appContext.getLogger().e(DEBUG_TAG, message, ex);
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    @Override
    public void recordErrorMessage(String message) {

        appContext.getLogger().e(DEBUG_TAG, message);
        // Crashlytics records only Throwables, so a plain message is wrapped in a private
        // RuntimeException subclass; it is created but never thrown, and its stack trace points
        // here.
        FirebaseCrashlytics.getInstance().recordException(new DummyFirebaseCrashlyticsException(message));
    }

    private static class DummyFirebaseCrashlyticsException extends RuntimeException {
        public DummyFirebaseCrashlyticsException(String message) {
            super(message);
        }
    }

    private void initializeFirebasePredictionTracker() {
        // the tracker sets itself up in its constructor; no reference is kept
        new SupPredictionTracker(
            this,
            appContext.getResourceProvider(),
            appContext.getSupAnalytics(),
            appContext.getLogger(),
            appContext.getUtils()
        );
    }

    @Override
    public void onClientReady(String gameId) {
        super.onClientReady(gameId);

        // The push token is requested only after the superclass has handled the ready signal, not
        // during initialize().
        getFirebasePushNotificationTokenAndStore();
        adManager.onClientReady();
    }

    @Override
    public void openAppReview() {

        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The review flow is launched only with a ReviewInfo from a successful request; a failed
        // request ends silently.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                manager.launchReviewFlow(this, reviewInfo);
            }
        });
    }

    protected void getFirebasePushNotificationTokenAndStore() {

        try {
            // Both listeners are attached to the same token task: on success the completion
            // listener logs the token and passes it to the JS interface, while the failure
            // listener sends the error to recordException.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {

                    // failures are reported by the failure listener below
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult();
                    appContext.getLogger().i(DEBUG_TAG,"getFirebasePushNotificationTokenAndStore | firebase token: " + token);
                    appContext.getJsInterface().checkAndUpdateFirebaseToken(token);

                })
                .addOnFailureListener(exception -> {
                    recordException(exception);
                });
        }
        catch (RuntimeExecutionException e) {
            recordException(e);
        }
    }

    protected void getGoogleAdvertisingIDAndStore() {

        RetrieveGoogleAdvertisingIDAndStoreTask task = new RetrieveGoogleAdvertisingIDAndStoreTask(this, appContext.getSupUserPreferences(), appContext.getLogger());
        // execute() starts the task and returns at once without waiting for the ID.
        task.execute();
    }

    @SuppressWarnings("deprecation")
    @Override
    public BillingService createBillingService(SupJavascriptInterface jsInterface, SupLogger logger) {
        return new GoogleBillingService(this, jsInterface, logger);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The ad manager is resumed and paused after the activity's own handling, keeping it in
        // step with the activity lifecycle.
        adManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adManager.onPause();
    }
}
