package com.welmevel.sup.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.eltetor.mobileadssdk.DataDogProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;

import gameserver.LocalGameServer;

/**
 * The app as a user starts it: online, opened by a deep link, with the game's server played by
 * the local stand-in where asked.
 */
final class RunningApp implements AutoCloseable {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final LocalGameServer server;
    final File serverRoot;

    private RunningApp(ActivityController<MainActivity> controller, LocalGameServer server, File serverRoot) {
        this.controller = controller;
        this.activity = controller.get();
        this.server = server;
        this.serverRoot = serverRoot;
    }

    /**
     * Opens the app by a deep link with this query (may be empty), on the local game server.
     */
    static RunningApp launch(String deepLinkQuery) throws IOException {
        File root = Files.createTempDirectory("game-server").toFile();
        LocalGameServer server = new LocalGameServer(root, 600);
        String customBaseURL = "customBaseURL=" + URLEncoder.encode(server.getBaseURL(), StandardCharsets.UTF_8);
        String query = deepLinkQuery.isEmpty() ? customBaseURL : deepLinkQuery + "&" + customBaseURL;
        return new RunningApp(open(new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open?" + query))), server, root);
    }

    /**
     * Opens the app with this intent, against the base URL it is built with.
     */
    static RunningApp launchWith(Intent intent) {
        return new RunningApp(open(intent), null, null);
    }

    private static ActivityController<MainActivity> open(Intent intent) {
        // the providers the manifest declares, which Android creates as the process starts
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(DataDogProvider.class);
        setOnline(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = null;
        if (online) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The game's web view: the one the app's own client drives.
     */
    WebView webView() {
        FrameLayout wrapper = activity.findViewById(R.id.wrapperLayout);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            WebView view = (WebView) wrapper.getChildAt(i);
            if (shadowOf(view).getWebViewClient() instanceof SupWebViewClient) {
                return view;
            }
        }
        throw new AssertionError("no game web view");
    }

    PageWebView page() {
        return PageWebView.of(webView());
    }

    SupAndroidInterface bridge() {
        return (SupAndroidInterface) page().getJavascriptInterface("SupAndroidInterface");
    }

    /**
     * The loaded page reports ready, as the game's client does.
     */
    void clientReady(String gameID) {
        bridge().onClientReady(gameID);
        idle();
    }

    /**
     * A GET request of the web view's for the URL.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The page says it has a native action queue, and hands over these actions (see
     * queuedAction) at the queue's next poll. The actions then run on the queue's own thread.
     */
    void pageQueues(String... actions) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        page().answer("nativeAppInterface.getQueuedActions)", "true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        page().answer("nativeAppInterface.getQueuedActions(", "[" + String.join(",", actions) + "]");
    }

    /**
     * One action as the page queues it: its data is a JSON text inside the action's JSON.
     */
    static String queuedAction(String name, String jsonData) {
        JsonObject action = new JsonObject();
        action.addProperty("name", name);
        action.addProperty("jsonData", jsonData);
        return action.toString();
    }

    /**
     * What was logged under the tag (a stand-in's log, say), line by line, each with its
     * throwable where it has one.
     */
    static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.throwable == null ? item.msg : item.msg + " " + item.throwable);
        }
        return lines;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
    }
}
