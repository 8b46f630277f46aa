package com.welmevel.sup.android.asset;

/**
 * One cached asset: its full URL, the version key taken from its query, its MIME type (null when
 * the extension names none) and how long the cached file stays fresh. Stored as JSON by
 * SupAssetCache, so the field names are the stored keys.
 */
public class CacheEntry {
    public final String url;
    public final String invalidationKey;
    public final String mimeType;
    public final long maxAgeMillis;

    public CacheEntry(String url, String invalidationKey, String mimeType, long maxAgeMillis) {
        this.url = url;
        this.invalidationKey = invalidationKey;
        this.mimeType = mimeType;
        this.maxAgeMillis = maxAgeMillis;
    }
}
