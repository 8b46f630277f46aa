/*
 * Keeps cached asset entries in two maps, one keyed by full URL and one keyed by the URL without
 * its parameters, and stores the full map as JSON in user preferences. The constructor loads it,
 * add and remove mark the cache dirty, and save writes it back only when something changed since
 * the last load or save. The base-URL map is never stored; load rebuilds it from the full map.
 */
package com.welmevel.sup.android.asset;

import android.util.Log;

import com.welmevel.sup.android.SupUserPreferences;
import com.welmevel.sup.android.SupUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SupAssetCache {
	private static final String DEBUG_TAG = "Welmevel";
	private static final String ASSET_CACHE_DB_KEY = "asset_cache_db";
	private static final Type CACHE_TYPE = new TypeToken<Map<String, CacheEntry>>() {}.getType();
	
	private static final Gson GSON = new Gson();

	private final SupUserPreferences userPreferences;
	private final ConcurrentHashMap<String, CacheEntry> cacheEntries = new ConcurrentHashMap<String, CacheEntry>();
	/**
	 * Several full URLs can share one base key, so this map keeps only the entry added or iterated
	 * last for each base.
	 */
	private final ConcurrentHashMap<String, CacheEntry> cacheEntriesBaseURL = new ConcurrentHashMap<String, CacheEntry>();
	private boolean dirty = false;

	public SupAssetCache(SupUserPreferences userPreferences) {
		this.userPreferences = userPreferences;
		load();
	}

	public void add(String url, CacheEntry entry) {
		cacheEntries.put(url, entry);
		cacheEntriesBaseURL.put(SupUtils.getUrlWithoutParameters(url), entry);
		dirty = true;
	}

	public boolean containsBaseURL(String url) {
		return cacheEntriesBaseURL.containsKey(SupUtils.getUrlWithoutParameters(url));
	}

	public boolean containsURL(String url) {
		return cacheEntries.containsKey(url);
	}

	public CacheEntry get(String url) {
		return cacheEntries.get(url);
	}

	public CacheEntry getByBaseURL(String url) {
		return cacheEntriesBaseURL.get(SupUtils.getUrlWithoutParameters(url));
	}

	public void load() {
		String json = userPreferences.getString(ASSET_CACHE_DB_KEY);
		try {
			cacheEntries.clear();
			cacheEntriesBaseURL.clear();

			// A null stored string makes Gson return null, which leaves the cache empty instead of
			// failing.
			Map<String, CacheEntry> loaded = GSON.fromJson(json, CACHE_TYPE);

			if (loaded != null) {
				cacheEntries.putAll(loaded);
			}
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "couldn't read asset cache: ", e);
			// A stored value that cannot be parsed also starts an empty cache, and the loop below
			// then builds an empty base map.
			cacheEntries.clear();
		}

		// Iteration order decides which entry a shared base key ends up with.
		for (Map.Entry<String, CacheEntry> entry : cacheEntries.entrySet()) {
			cacheEntriesBaseURL.put(SupUtils.getUrlWithoutParameters(entry.getKey()), entry.getValue());
		}

		dirty = false;
	}

	public void remove(String url) {
		// the base-URL key goes only if it still stands for this entry, not for another variant
		cacheEntriesBaseURL.remove(SupUtils.getUrlWithoutParameters(url), cacheEntries.remove(url));
		dirty = true;
	}

	public void save() {
		// Skipping clean saves means repeated calls cost no preference write.
		if (dirty) {
			String json = GSON.toJson(cacheEntries);
			userPreferences.setString(ASSET_CACHE_DB_KEY, json);
			Log.i(DEBUG_TAG, "Asset DB saved");
			dirty = false;
		}
	}

	public int size() {
		return cacheEntries.size();
	}
}
