/*
 * Exercises the app's request interception the way the web view reaches it: fetch asks the
 * installed WebViewClient's shouldInterceptRequest for a URL and reads the whole answer, and null
 * means the web view loads the URL itself. Bundled assets are matched by their path. Downloaded
 * assets are kept in the cache folder in files named by the MD5 of the full URL, and they are
 * indexed under asset_cache_db in BL_PREFERENCES, which the tests read after a stop and rely on at
 * the next launch.
 */
package com.welmevel.sup.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The asset provider as the web view reaches it: through the app's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetProviderTest {

    @Test
    public void servesBundledAssetsByTheAssetPatternsLowerCasedWithoutTheHash() throws IOException {
        try (RunningApp app = RunningApp.launch("")) {
            // App.A1B2C3.js?v=7 is answered with the bundled asset's content, so the upper case,
            // the hash segment and the query do not stop the match.
            assertEquals("var bundled = 1;\n", fetch(app, "https://www.example.com/bundled/App.A1B2C3.js?v=7"));
            // a bundled URL with no such asset is left to the web view
            assertNull(fetch(app, "https://www.example.com/bundled/none.js"));
        }
    }

    @Test
    public void cacheableAssetIsDownloadedOnceServedFromCacheAndReplacedByItsNewVersion() throws IOException {
        try (RunningApp app = RunningApp.launch("")) {
            // The local game server serves clients/game.js from its root; the two bust queries
            // make two cache keys for the same file.
            File onServer = serve(app, "v1");
            String v1 = assetUrl(app) + "?bust=1";
            String v2 = assetUrl(app) + "?bust=2";

            assertEquals("v1", fetch(app, v1));
            Files.writeString(onServer.toPath(), "changed");
            // The file on the server has changed, but the cached copy is still fresh, so the first
            // download answers.
            assertEquals("fresh: from the cache", "v1", fetch(app, v1));

            assertEquals("new version key: downloaded", "changed", fetch(app, v2));
            // Fetching the new key deletes the old key's file; the file name is the MD5 of the
            // whole URL, query included.
            assertFalse("old version's file dropped", cacheFile(app, v1).exists());

            // Stopping the activity writes the cache index, and only the v2 key is left in it.
            app.controller.pause().stop();
            String db = RunningApp.context().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE).getString("asset_cache_db", "");
            assertEquals(Set.of(v2), JsonParser.parseString(db).getAsJsonObject().keySet());
        }
    }

    @Test
    public void cacheSavedOnStopServesTheNextStartUntilTheFileGoesStale() throws IOException {
        String v1;
        try (RunningApp first = RunningApp.launch("")) {
            serve(first, "v1 of the game");
            v1 = assetUrl(first) + "?bust=1";
            // the web view stops reading early: closing still copies the rest into the cache
            try (InputStream in = response(first, v1).getData()) {
                assertEquals('v', in.read());
            }
            // Destroying the first app ends its server, so the second launch can only answer this
            // URL from the saved cache.
            first.controller.pause().stop().destroy();
        }
        // the first server is gone: only the cache can answer
        try (RunningApp next = RunningApp.launch("")) {
            assertEquals("v1 of the game", fetch(next, v1));

            File cached = cacheFile(next, v1);
            // Backdating the file by 601 seconds makes it stale; the refetch then yields null and
            // the stale file is removed.
            cached.setLastModified(System.currentTimeMillis() - 601_000);
            assertNull("stale: fetched again, which fails", fetch(next, v1));
            assertFalse(cached.exists());
        }
    }

    private static File serve(RunningApp app, String content) throws IOException {
        File file = new File(app.serverRoot, "clients/game.js");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static String assetUrl(RunningApp app) {
        // The asset URL keeps the server's base and swaps the page path for the file path.
        return app.server.getBaseURL().replace("/index.php?l=1", "/clients/game.js");
    }

    private static File cacheFile(RunningApp app, String url) {
        return new File(app.activity.getCacheDir(), SupUtils.getMd5(url));
    }

    /**
     * Asks the app's WebViewClient for the URL as the web view would, and reads the answer to its
     * end; null when the app leaves the request to the web view.
     */
    private static String fetch(RunningApp app, String url) throws IOException {
        WebResourceResponse response = response(app, url);
        if (response == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static WebResourceResponse response(RunningApp app, String url) {
        // Goes through Robolectric's shadow to reach the client that the app set on its web view.
        return shadowOf(app.webView()).getWebViewClient().shouldInterceptRequest(app.webView(), RunningApp.request(url, false));
    }

}
