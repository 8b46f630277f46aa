/*
 * Serves WebView resource requests either from files bundled in the app's assets or from a
 * download cache kept in the activity's cache directory. load checks the request URL against the
 * asset patterns first and the cacheable patterns second. A cacheable URL is served from disk
 * while its cache entry is fresh. Otherwise any stale or older entry is removed, and the resource
 * is downloaded while being copied into a cache file. Entries go into SupAssetCache through
 * register only once that copied file is closed, and saveDB persists the cache.
 */
package com.welmevel.sup.android;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.welmevel.sup.android.asset.CacheEntry;
import com.welmevel.sup.android.asset.SupAssetCache;
import com.welmevel.sup.android.asset.TeeInputStream;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupAssetProvider {

    /**
     * Only the first max-age value in the header is used; for "public, max-age=3600" group 1 is
     * "3600".
     */
    private final static Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
    /**
     * Matches names made only of ASCII digits, such as "482", which getInvalidationKey then
     * accepts as a cache-busting key.
     */
    private final static Pattern INVALIDATION_KEY_PATTERN = Pattern.compile("^[0-9]*$");
    /**
     * Removes a dotted alphanumeric segment before the last extension: for "main.ab12cd.js" group
     * 1 is ".js", giving "main.js", while a name with a single dot never matches.
     */
    private final static Pattern HASHED_FILE_NAME_PATTERN = Pattern.compile("\\.[a-zA-Z0-9]+(\\.[^.]+)$");
    /**
     * Default cache lifetime of 86,400,000 ms, used when a response carries no max-age.
     */
    private final static long DAY_MILLISECONDS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    private final SupMainActivity activity;
    private final File cacheDir;
    private final Pattern[] assetPatterns;
    private final Pattern[] cacheablePatterns;
    /**
     * Both flags are read once in the constructor and unboxed on every call to
     * loadAssetFromBundledAssets.
     */
    private final Boolean assetExtractFileHash;
    private final Boolean assetLowerCaseFileName;
    private final SupAssetCache supAssetCache;

    public SupAssetProvider(SupMainActivity activity, SupResourceProvider resourceProvider, SupUserPreferences userPreferences, SupLogger logger, SupUtils utils) {
        this.activity = activity;
        this.cacheDir = activity.getCacheDir();

        final String[] assetPatternsS = resourceProvider.getAssetPatterns();
        this.assetPatterns = new Pattern[assetPatternsS.length];
        // Each pattern string is compiled once here, so an invalid regex throws while the provider
        // is being built rather than on each request.
        for (int i = 0; i < assetPatternsS.length; i++) {
            this.assetPatterns[i] = Pattern.compile(assetPatternsS[i]);
        }

        final String[] cacheablePatternsS = resourceProvider.getCacheablePatterns();
        this.cacheablePatterns = new Pattern[cacheablePatternsS.length];
        for (int i = 0; i < cacheablePatternsS.length; i++) {
            this.cacheablePatterns[i] = Pattern.compile(cacheablePatternsS[i]);
        }

        this.assetExtractFileHash = resourceProvider.shouldAssetProviderExtractFileHash();
        this.assetLowerCaseFileName = activity.getResources().getBoolean(R.bool.asset_lower_case_file_name);

        this.supAssetCache = new SupAssetCache(userPreferences);
    }

    private String getAssetCachePath(String urlString) {
        return cacheDir.getPath() + File.separator + getCacheFileName(urlString);
    }

    private String getCacheFileName(String urlString) {
        // Cache files are named by the MD5 of the full URL, so URLs that differ only in their
        // query get separate files. saveToFile writes to the same cacheDir under the same name, so
        // both paths point to one file.
        return SupUtils.getMd5(urlString);
    }

    /**
     * Returns "" when there is no query and the "bust" value when that parameter is present.
     * Otherwise it returns the first parameter name if that name is all digits, and null if not.
     * For example "?bust=7" gives "7", "?42" gives "42" and "?v=2" gives null.
     */
    private String getInvalidationKey(Uri uri) {
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        if (queryParameterNames.isEmpty()) {
            return "";
        }

        String key = "bust";
        if (queryParameterNames.contains(key)) {
            return uri.getQueryParameter(key);
        }

        String first = queryParameterNames.iterator().next();
        Matcher matcher = INVALIDATION_KEY_PATTERN.matcher(first);
        if (matcher.find()) {
            return first;
        }

        return null;
    }

    private long getMaxAgeMillis(URLConnection urlConnection) {
        long maxAge = DAY_MILLISECONDS;
        String cacheControl = urlConnection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            Matcher matcher = MAX_AGE_PATTERN.matcher(cacheControl);
            if (matcher.find()) {
                // The number of seconds is parsed as an int and then converted, so max-age=3600
                // becomes 3,600,000 ms.
                maxAge = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                maxAge = TimeUnit.SECONDS.toMillis(maxAge);
            }
        }
        return maxAge;
    }

    private boolean isCacheValid(String urlString) {

        CacheEntry cacheEntry = supAssetCache.get(urlString);
        if (cacheEntry == null) {
            return false;
        }

        // Freshness is measured from the file's last-modified time. For example, with a max age of
        // 3,600,000 ms and a file written two hours ago, diff is 7,200,000 and the entry counts as
        // stale.
        String cachePath = getAssetCachePath(cacheEntry.url);
        File assetFile = new File(cachePath);
        // length() is 0 for both an empty file and a missing one, so an absent or empty download
        // is rejected before the age check.
        if (assetFile.length() == 0) {
            Log.d("Welmevel", "Error file size is 0: " + urlString);
            return false;
        }

        long now = System.currentTimeMillis();
        long lastModified = assetFile.lastModified();
        long diff = now - lastModified;
        return assetFile.exists() && diff < cacheEntry.maxAgeMillis;
    }

    private WebResourceResponse loadAssetFromBundledAssets(String encodedPath, String mimeType, String prefix) {

        AssetManager assetManager = activity.getAssets();
        // Keeps the path from the character after the prefix's first character onward; with prefix
        // "/", "/img/a.png" becomes "img/a.png". If the prefix is absent, indexOf gives -1 and the
        // whole path is kept.
        String assetFileUrl = encodedPath.substring(encodedPath.indexOf(prefix) + 1);
        if (assetLowerCaseFileName) {
            assetFileUrl = assetFileUrl.toLowerCase(Locale.ROOT);
        }
        // Lower-casing runs first, so the hash pattern is applied to the lower-cased name.
        if (assetExtractFileHash) {
            assetFileUrl = removeHashFromFilename(assetFileUrl);
        }
        try {
            Log.d("Welmevel", "Loading from assets: " + assetFileUrl);
            InputStream in = assetManager.open(assetFileUrl);
            return new WebResourceResponse(mimeType, "UTF-8", in);
        } catch (IOException e) {
            Log.e("Welmevel", "Error loading " + assetFileUrl + " from assets", e);
        }

        return null;
    }

    /**
     * Returns null if the entry or its file is gone. Otherwise the stream is labelled with the
     * mime type stored at registration and with UTF-8.
     */
    private WebResourceResponse loadCacheable(String urlString) {

        Log.d("Welmevel", "loadCacheable start: " + urlString);
        CacheEntry cacheEntry = supAssetCache.get(urlString);

        if (cacheEntry == null) {
            return null;
        }

        Log.d("Welmevel", "loadCacheable entry exists: " + urlString);
        String cachePath = getAssetCachePath(cacheEntry.url);
        File assetFile = new File(cachePath);

        if (assetFile.exists()) {
            Log.d("Welmevel", "loadCacheable loading from cache: " + urlString);
            try {
                FileInputStream fileInputStream = new FileInputStream(assetFile);
                return new WebResourceResponse(cacheEntry.mimeType, "UTF-8", fileInputStream);
            } catch (FileNotFoundException e) {
                Log.d("Welmevel", "Error loading cached file: " + assetFile.getPath(), e);
            }
        }

        return null;
    }

    private void removeCache(String urlString) {
        Log.d("Welmevel", "**** Remove cache: " + urlString);
        // The entry is looked up by the given URL, but the file path comes from the entry's own
        // url, and the file and the entry are dropped together.
        CacheEntry cacheEntry = supAssetCache.get(urlString);
        if (cacheEntry != null) {
            File assetFile = new File(getAssetCachePath(cacheEntry.url));
            if (assetFile.exists()) {
                assetFile.delete();
            }
            supAssetCache.remove(urlString);
        }
    }

    static String removeHashFromFilename(String assetFileUrl) {
        return HASHED_FILE_NAME_PATTERN.matcher(assetFileUrl).replaceAll("$1");
    }

    /**
     * Returns a response whose body stream also feeds a new cache file. Nothing is registered
     * until that file stream is closed, so a copy that is never closed leaves no cache entry. Any
     * failure before the stream exists returns null.
     */
    private WebResourceResponse saveToFile(final String urlString) {

        URL url;
        URLConnection urlConnection;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e("Welmevel", "URL creation failed", e);
            return null;
        }

        try {
            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } catch (IOException e) {
            Log.e("Welmevel", "Connection open for asset downloading failed", e);
            return null;
        }

        try {
            inputStream = urlConnection.getInputStream();
        } catch (IOException e) {
            Log.e("Welmevel", "url connection input stream creation failed (" + urlString + ")", e);
            return null;
        }

        final long maxAgeMillis = getMaxAgeMillis(urlConnection);

        try {
            // Overriding close ties registration to the end of the write, using the max age read
            // from this response's headers.
            fileOutputStream = new FileOutputStream(new File(cacheDir, getCacheFileName(urlString))) {
                @Override
                public void close() throws IOException {
                    super.close();
                    Log.d("Welmevel", "Cache file stored: " + urlString);
                    register(urlString, maxAgeMillis);
                }
            };
        } catch (FileNotFoundException e) {
            Log.e("Welmevel", "file output stream creation failed (" + urlString + ")", e);
            return null;
        }

        TeeInputStream teeInputStream = new TeeInputStream(inputStream, fileOutputStream);

        // Content type and encoding come from the connection's headers, whereas cached hits use
        // the mime type stored in their entry.
        return new WebResourceResponse(urlConnection.getContentType(), urlConnection.getContentEncoding(), teeInputStream);
    }

    public WebResourceResponse load(WebResourceRequest request) {
        final Uri uri = request.getUrl();
        final String urlString = uri.toString();

        // asset file
        for (Pattern assetPattern : assetPatterns) {
            String assetPrefix;
            Matcher assetMatcher = assetPattern.matcher(urlString);

            if (assetMatcher.matches()) {
                String encodedPath = uri.getEncodedPath();
                if (encodedPath == null) {
                    return null;
                }

                String extension = MimeTypeMap.getFileExtensionFromUrl(encodedPath);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                assetPrefix = assetMatcher.group(1);
                WebResourceResponse retval = loadAssetFromBundledAssets(encodedPath, mimeType, assetPrefix);
                // If the bundled file cannot be opened, later asset patterns are still tried
                // before the cacheable ones.
                if (retval != null) {
                    return retval;
                }
            }
        }

        // cacheable
        for (Pattern cacheablePattern : cacheablePatterns) {
            boolean cacheablePatternMatch;
            cacheablePatternMatch = cacheablePattern.matcher(urlString).matches();

            if (cacheablePatternMatch) {
                if (supAssetCache.containsURL(urlString)) {
                    Log.d("Welmevel", "already cached: " + urlString);

                    if (isCacheValid(urlString)) {
                        return loadCacheable(urlString);
                    }

                    // A stale or empty entry is deleted so that the download below replaces it.
                    removeCache(urlString);
                }

                // A cached entry found only by base URL is removed before downloading, using that
                // entry's own url as the key.
                if (supAssetCache.containsBaseURL(urlString)) {
                    Log.d("Welmevel", "outdated version found in cache: " + urlString);
                    removeCache(supAssetCache.getByBaseURL(urlString).url);
                }

                Log.d("Welmevel", "new request: " + urlString);

                return saveToFile(urlString);
            }
        }

        // null when no asset pattern produced a response and no cacheable pattern matched.
        return null;
    }

    /**
     * Called from the cache file's close. The mime type comes from the URL's extension, so a URL
     * without a known extension stores a null mime type.
     */
    public void register(String urlString, long maxAgeMillis) {

        Uri uri = Uri.parse(urlString);
        String invalidationKey = getInvalidationKey(uri);

        String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);

        supAssetCache.add(urlString, new CacheEntry(urlString, invalidationKey, mimeType, maxAgeMillis));
    }

    public void saveDB() {
        // Persisting the cache entries is handed off to SupAssetCache.save.
        supAssetCache.save();
    }
}
