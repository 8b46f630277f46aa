/*
 * Hosts the game in web views and acts as the hub that wires the native managers together.
 * onCreate publishes this activity through getInstance before anything asks SupAnalytics for its
 * singleton. It then installs a crash handler, builds the notification, web view, sign-in and
 * purchase managers, and reads any deep link from the launching intent. Lifecycle callbacks
 * forward to those managers and record onboarding events and the last open or close action for the
 * crash logger. Once the web client reports ready, onClientReady hands it the game id, the
 * Firebase token and pending purchases.
 */
package com.welmevel.sup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
	public static final String DEBUG_TAG = "Welmevel";

	/**
	 * Uses managers created in onCreate, which the lifecycle runs before onStart; the crash logger
	 * records "open" as the last action.
	 */
	@Override
	protected void onStart() {
		SupAnalytics.getInstance().logOnboardingEvent("appStart", "onboardInit");
		super.onStart();
		Log.i(DEBUG_TAG, "---------------- onStart ----------------");

		supNotificationManager.onStart();
		supWebViewManager.onStart();
		SupAnalytics.getInstance().getCrashLogger().saveLastAction("open");
	}

	/**
	 * The web view manager stops before the framework's onStop, while the notification manager and
	 * the "close" action follow it.
	 */
	@Override
	protected void onStop() {
		SupAnalytics.getInstance().logOnboardingEvent("appStop", "onboardInit");
		supWebViewManager.onStop();
		super.onStop();
		Log.i(DEBUG_TAG, "---------------- onStop ----------------");

		supNotificationManager.onStop();
		SupAnalytics.getInstance().getCrashLogger().saveLastAction("close");
	}

	/**
	 * Schedules a one-shot relaunch of this activity with the "crash" extra set, 1 ms from now on
	 * the wall clock, then finishes and ends the process. The alarm is held by the system
	 * AlarmManager, so it still fires after the exit. The clear-task and new-task flags start the
	 * relaunched activity in a fresh task.
	 */
	public void restartTheApp(){
		Intent mStartActivity = new Intent(this, MainActivity.class);
		mStartActivity.putExtra("crash", true);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT;
		PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, mStartActivity, pendingIntentFlags);
		AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, mPendingIntent);
		finish();
		System.exit(0);
	}

	/**
	 * Set at the start of onCreate and never cleared; SupAnalytics compares it with its own
	 * activity to decide when to rebuild itself.
	 */
	static private MainActivity instance;
	static public MainActivity getInstance(){
		return instance;
	}

	/**
	 * Immersive sticky full screen: hides the status and navigation bars while laying content out
	 * behind them. These flags are reapplied on every focus change and whenever the bars come
	 * back.
	 */
	final int removeNavBarFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	ExecutorService executorService = Executors.newSingleThreadExecutor();


	private SupAnalytics supAnalytics = null;
	public SupPurchaseManager supPurchaseManager = null;
	public SupWebViewManager supWebViewManager = new SupWebViewManager(this);
	public SupPushNotificationManager supNotificationManager = null;
	public SupSSOManager supSSOManager = null;

	/**
	 * Order matters here. instance must be set before the first SupAnalytics.getInstance call,
	 * because that singleton is rebuilt for whatever getInstance returns. The layout is set before
	 * the web views are set up, and jsInterface is read for the purchase manager only after
	 * SetupWebViews has run.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		SupAnalytics.getInstance().logOnboardingEvent("appCreate", "onboardInit");
		Log.i(DEBUG_TAG, "---------------- onCreate ----------------");
		super.onCreate(savedInstanceState);

		supAnalytics = SupAnalytics.getInstance();
		if(SupUserPreferences.getInstance().getFirstOpen()){
			supAnalytics.logOnboardingEvent("appFirstOpen", "onboardInit");
		}
        SetupUncaughtExceptionHandler();

		supNotificationManager = new SupPushNotificationManager(this, supWebViewManager);

		setContentView(R.layout.activity_main);


		HandleDeepLink(getIntent());
		RemoveSoftNavigationBar();
		supWebViewManager.SetupWebViews();
		supSSOManager = new SupSSOManager(this);
		supPurchaseManager = new SupPurchaseManager(this, supWebViewManager.jsInterface);

		// Clears notifications already shown; onResume does the same each time the activity
		// returns.
		supNotificationManager.RemoveAllNotifications();
		getGoogleAdvertisingIDAndStore();

		Log.i(DEBUG_TAG, "onCreate");

	}

	/**
	 * Looks the ad id up on a background thread, because the Play services lookup blocks, and
	 * stores it from onPostExecute. If the lookup fails, idInfo stays null and the getId call
	 * throws a NullPointerException, which is caught. In that case null is what gets stored.
	 */
	protected void getGoogleAdvertisingIDAndStore(){
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... voids) {
				AdvertisingIdClient.Info idInfo = null;

				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
				} catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
				String advertId = null;
				try{
					advertId = idInfo.getId();
				}
				catch(NullPointerException e){
					e.printStackTrace();
				}
				return advertId;
			}
			@Override
			protected void onPostExecute(String advertId){
				SupUserPreferences.getInstance().setGAID(advertId);
			}

		}.execute();
	}

	/**
	 * A new intent carrying a data URI wins, and the web view reloads with its deep link
	 * parameters. Only an intent without one is checked as a notification tap.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(DEBUG_TAG, "onNewIntent");
		super.onNewIntent(intent);
		if(HandleDeepLink(intent))
			supWebViewManager.LoadURLWithDeepLinkToWebView();
		else if(supNotificationManager.isOpenedFromNotification(intent)){
			supNotificationManager.onNotificationClicked(intent);
		}
	}

	/**
	 * Reapplies the immersive flags on every focus change. Gaining focus records "open" and losing
	 * it records "close".
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		supWebViewManager.onWindowFocusChanged(hasFocus);
		this.getWindow().getDecorView().setSystemUiVisibility(removeNavBarFlags);
		if(hasFocus){
			SupAnalytics.getInstance().getCrashLogger().saveLastAction("open");
		} else {
			SupAnalytics.getInstance().getCrashLogger().saveLastAction("close");
		}
	}

	@Override
	protected void onPause() {
		SupAnalytics.getInstance().logOnboardingEvent("appPause", "onboardInit");
		Log.i(DEBUG_TAG, "---------------- onPause ----------------");
		supWebViewManager.onPause();
		SupAnalytics.getInstance().getCrashLogger().saveLastAction("close");

		super.onPause();
	}

	@Override
	protected void onResume() {
		SupAnalytics.getInstance().logOnboardingEvent("appResume", "onboardInit");
		Log.i(DEBUG_TAG, "---------------- onResume ----------------");
		super.onResume();

		supWebViewManager.onResume();
		SupAnalytics.getInstance().getCrashLogger().saveLastAction("open");
		supNotificationManager.RemoveAllNotifications();
	}

	/**
	 * The web view manager is torn down before the framework's onDestroy, and the purchase and SSO
	 * managers after it.
	 */
	@Override
	protected void onDestroy() {
		SupAnalytics.getInstance().logOnboardingEvent("appDestroy", "onboardInit");
		Log.i(DEBUG_TAG, "---------------- onDestroy ----------------");
		supWebViewManager.onDestroy();
		SupAnalytics.getInstance().getCrashLogger().saveLastAction("close");

		super.onDestroy();
		supPurchaseManager.onDestroy();
		supSSOManager.onDestroy();
	}


	/**
	 * Only the back key's down action is consumed and handed to the web view manager; every other
	 * key goes to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
			supWebViewManager.onBackKeyDown();
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Every result is offered to both the sign-in and the purchase manager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		supSSOManager.onActivityResult(requestCode, resultCode, data);
		supPurchaseManager.onActivityResult(requestCode, resultCode, data);
	}


    /**
     * Wraps the existing default handler. A crash is first reported to the web client when it is
     * ready, then passed to the previous handler, if there was one, so the platform's usual crash
     * handling still runs.
     */
    private void SetupUncaughtExceptionHandler(){
        final Thread.UncaughtExceptionHandler defaultHandler;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                HandleException(e.getMessage(), e.getStackTrace());
                if (defaultHandler != null){
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
    }


    /**
     * Returns true only when the JavaScript bridge exists and the web client has said it is ready.
     * Otherwise nothing is reported and the caller gets false.
     */
    public boolean HandleException(Exception e){
        if(supWebViewManager.jsInterface != null && supWebViewManager.jsInterface.isClientReady){
            supWebViewManager.jsInterface.onJavaException(e);
            return true;
        }
        return false;
    }

	/**
	 * Same check as the Exception overload; the crash handler uses this form, passing only the
	 * message and stack trace.
	 */
	public boolean HandleException(String message, StackTraceElement[] stackTrace){
		if(supWebViewManager.jsInterface != null && supWebViewManager.jsInterface.isClientReady){
			supWebViewManager.jsInterface.onJavaException(message, stackTrace);
			return true;
		}
		return false;
	}

	/**
	 * Called from the JavaScript bridge. The web view manager gets the game id first, then owned
	 * purchases are retried for consumption. Next the current Firebase token goes to the web
	 * client, and last the notification manager is told the game id. getToken returns null while
	 * no token has been issued, and that null is passed on as is.
	 */
	public void onClientReady(String gameID){
		supWebViewManager.onClientReady(gameID);
		supPurchaseManager.tryToConsumeOwnedProducts();
		String token = FirebaseInstanceId.getInstance().getToken();

		Log.i(DEBUG_TAG, "onClientReady: firebase token: " + token);
		supWebViewManager.jsInterface.checkAndUpdateFirebaseToken(token);
		supNotificationManager.onClientReady(gameID);
	}

	/**
	 * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException if none does.
	 */
	void openExternalURL(String url){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Clears the stored parameters first, so an intent without a URI leaves none from an earlier
	 * one. The deferred Facebook app link is fetched asynchronously and, if one arrives, is logged
	 * and passed to the web view manager later, independent of the return value. Returns true only
	 * when the intent carries a data URI. Its encoded query is stored with a leading "&", so
	 * "a=1&b=2" becomes "&a=1&b=2", and a URI without a query stores "". Any exception, such as a
	 * null intent, is logged and gives false.
	 */
	public boolean HandleDeepLink(final Intent intent){
		supWebViewManager.setDeepLinkParameters("");
		try{
			AppLinkData.fetchDeferredAppLinkData(this,
					new AppLinkData.CompletionHandler() {
						@Override
						public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
							if(appLinkData !=null){
								String encodedQuery = appLinkData.getTargetUri().getEncodedQuery();
								Map<String, Object> eventValue = new HashMap<String, Object>();
								eventValue.put("deeplink", encodedQuery);

								SupAnalytics.getInstance().logEvent("bl_fb_deferred_link", eventValue);
								Log.i(DEBUG_TAG, "onDeferredAppLinkDataFetched: " + appLinkData.getTargetUri() );
								supWebViewManager.onDeepLinkReceived("&" + encodedQuery);
							}
						}
					});
			String action = intent.getAction();
			Uri targetUri = intent.getData();
			Log.i(DEBUG_TAG, "opening intent action: " + action);
			Log.i(DEBUG_TAG, "opening intent targetUri: " + targetUri);
			if(targetUri != null){
				handleSpecialParameter(targetUri);
				supWebViewManager.setDeepLinkParameters(targetUri.getEncodedQuery() == null ? "" : "&" + targetUri.getEncodedQuery());
				return true;
			}
		}
		catch(Exception e){
			Log.e(DEBUG_TAG, "deep linking error ");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Applies the immersive flags and keeps them. Whenever the system shows the bars again, the
	 * FULLSCREEN bit is clear and the listener hides them again.
	 */
	public void RemoveSoftNavigationBar(){

		this.getWindow().getDecorView().setSystemUiVisibility(removeNavBarFlags);

		final View decorView = this.getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Note that system bars will only be "visible" if none of the
				// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					decorView.setSystemUiVisibility(removeNavBarFlags);
				}
			}
		});
	}


	/**
	 * Both are derived from the last launch URI by handleSpecialParameter and reset on each call
	 * to it.
	 */
	private boolean enableDebug = false;
	private String customBaseURL = null;
	/**
	 * enableDebug is a plain substring test on the raw encoded query. customBaseURL is taken only
	 * if its host equals an entry of custom_base_url_hosts or ends with a dot plus that entry.
	 * With entry host.test, a.host.test matches but xhost.test does not. A value whose host cannot
	 * be parsed is ignored.
	 */
	private void handleSpecialParameter(Uri targetUri){
		String query = targetUri.getEncodedQuery();
		customBaseURL = null;

		enableDebug = query != null && query.contains("enableDebug=1");
		if(targetUri.getQueryParameterNames().contains("customBaseURL")){
			// already decoded; only the hosts in custom_base_url_hosts (and their subdomains) are taken
			String requestedBaseURL = targetUri.getQueryParameter("customBaseURL");
			String host = Uri.parse(requestedBaseURL).getHost();
			for (String trustedHost : getResources().getStringArray(R.array.custom_base_url_hosts)) {
				if (host != null && (host.equals(trustedHost) || host.endsWith("." + trustedHost))) {
					customBaseURL = requestedBaseURL;
				}
			}
		}
		if(customBaseURL != null)
			Log.i(DEBUG_TAG, "base url replaced with : " + customBaseURL);
		if(enableDebug){
			Log.i(DEBUG_TAG, "webview debug enabled");
		}
	}

	public boolean getEnableDebug(){
		return enableDebug;
	}

	/**
	 * An accepted custom base URL from the launch URI replaces the webview_url string resource.
	 */
	public String getBaseURL(){
		return useCustomBaseURL() ? getCustomBaseURL() : getString(R.string.webview_url);
	}
	public boolean useCustomBaseURL(){
		return customBaseURL != null;
	}
	public String getCustomBaseURL(){
		return customBaseURL;
	}

}
