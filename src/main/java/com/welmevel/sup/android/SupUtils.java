/*
 * Static helpers shared across the app: JSON and map conversion, hashing to lower-case hex, URL
 * building and encoding, device and network facts, and a fire-and-forget API call. Most are plain
 * functions of their input. sendApiRequest is the exception: it reads the activity's base URL and
 * the WebView's cookies and sends a signed request on a new thread, logging the outcome without
 * reporting it back.
 */
package com.welmevel.sup.android;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupUtils {

    private static final String DEBUG_TAG = "Welmevel";

    /**
     * Gives the same output as mapToJsonString; both delegate to toJsonObjectString.
     */
    public static String mapToJson(@NonNull Map<String, String> hashMap) {
        return toJsonObjectString(hashMap);
    }

    public static String mapToJsonString(@NonNull Map<String, String> hashMap) {
        return toJsonObjectString(hashMap);
    }

    /**
     * Null keys and values become the text "null" through String.valueOf.
     */
    private static String toJsonObjectString(@NonNull Map<String, String> hashMap) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            try {
                json.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // U+2028 and U+2029 are valid in JSON but end a line in older JavaScript, so they are
        // escaped to keep the string usable inside script source.
        return json.toString()
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * With allowEmpty, a null or empty string gives an empty map instead of failing to parse.
     */
    public static Map<String, Object> jsonStringToMap(String jsonString, boolean allowEmpty) throws JSONException {
        if (allowEmpty && (jsonString == null || jsonString.isEmpty())) {
            return new HashMap<>();
        }
        return jsonStringToMap(jsonString);
    }

    /**
     * Values stay as org.json gives them: nested objects and arrays remain JSONObject and
     * JSONArray, and JSON null becomes JSONObject.NULL. A malformed string throws JSONException.
     */
    public static Map<String, Object> jsonStringToMap(String jsonString) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        JSONObject jObject = new JSONObject(jsonString);
        Iterator<?> keys = jObject.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = jObject.get(key);

            map.put(key, value);
        }
        return map;
    }

    /**
     * Logs the map as one block between header lines, so the entries stay together in logcat.
     */
    public static void printMap(@NonNull Map<String, String> map, String header) {
        StringBuilder builder = new StringBuilder();
        String headerBase = "******";
        builder.append("." + "\n");
        builder.append(headerBase + header + headerBase + "\n");
        for (String key : map.keySet()) {
            String value = map.get(key);
            builder.append(key).append(": ").append(value).append("\n");
        }
        String endOfGalaxy = "*******************************";
        builder.append(endOfGalaxy);
        Log.i(DEBUG_TAG, builder.toString());
    }

    /**
     * Writes each byte as two lower-case hex digits, high nibble first; for example, byte 0xAB
     * gives "ab" and 0x05 gives "05". The mask after the unsigned shift keeps the high nibble
     * correct for negative bytes.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes the ISO-8859-1 bytes of the text, so characters above U+00FF are replaced before
     * hashing; the result is 40 hex digits.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Runs on a new thread and returns at once; failures are only logged.
     */
    public static void sendApiRequest(final SupMainActivity activity, final String action, final Map<String, String> map) {
                new Thread( new Runnable() {
                    String action = null;
                    Map<String, String> map = null;

                    public void run() {
                        try {
                            URL url = new URL(activity.getBaseURL());

                            String path = url.getPath();
                            if ((path != null) && (path.length() > 0)) {
                                int pos = path.lastIndexOf("/");
                                if ((pos != -1) && (pos > 0)) {
                                    path = path.substring(0, pos);
                                }
                            }
                            String resultUrl = url.getProtocol() + "://" + url.getAuthority() + path + "/";
                            StringBuilder sb = new StringBuilder();
                            int it = 0;
                            // Builds key=value pairs joined with "&", with each value URL-encoded
                            // and the keys left as they are; a null value throws and ends the
                            // request through the catch.
                            for (String key : map.keySet()) {
                                String element = map.get(key);
                                if (it > 0)
                                    sb.append("&");
                                sb.append(String.format("%s=%s", key, URLEncoder.encode(element, "UTF-8")));
                                it++;
                            }

                            String data = sb.toString();
                            // The query string is Base64-encoded without line breaks, then
                            // URL-encoded because Base64 can contain "+", "/" and "=".
                            String dataEncoded = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
                            dataEncoded = URLEncoder.encode(dataEncoded, "UTF-8");
                            String key = "open";
                            // The hash is the SHA-1 hex of key, action and encoded data joined
                            // together, so it must be built from the same dataEncoded that is
                            // sent.
                            String hashInput = key + action + dataEncoded;
                            String hashHmac = SHA1(hashInput);
                            String additionalParameters = "&data=" + dataEncoded + "&hash=" + hashHmac;

                            resultUrl = resultUrl + "index.php?eID=api&key=" + key + "&action=" + action + additionalParameters;
                            Log.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_START OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

                            URL urlObject = new URL(resultUrl);
                            // The connection is wrapped for Firebase Performance monitoring, and
                            // the WebView's cookies for the base URL are sent with it.
                            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObject.openConnection());
                            urlConnection.setRequestMethod("POST");
                            urlConnection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(activity.getBaseURL()));
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            Log.i(DEBUG_TAG, "WELMEVEL_API url: " + resultUrl);
                            Log.i(DEBUG_TAG, "WELMEVEL_API decodedData: " + data);
                            // getResponseCode is what sends the request and waits for the reply;
                            // no body is written or read.
                            Log.i(DEBUG_TAG, "WELMEVEL_API response code: " + urlConnection.getResponseCode() + "(" + urlConnection.getResponseMessage() + ")");
                            Log.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_END OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            Log.e(DEBUG_TAG, "send api request exception " );
                            e.printStackTrace();
                        }
                    }

                    // Copies the arguments into the Runnable's fields and returns it, so it can be
                    // built and handed to Thread in one expression.
                    Runnable init(String action, Map<String, String> map) {
                        this.action = action;
                        this.map = map;
                        return this;
                    }
                }.init(action, map)).start();
    }

    /**
     * A null value gives "null".
     */
    public static String stringValueOf(Object value) {
        return String.valueOf(value);
    }

    /**
     * UTF-8 form encoding, e.g. "a b&c" gives "a+b%26c".
     */
    public static String URLEncoder(String value) {
        // UTF-8 is always supported, so the checked exception is rethrown as an
        // IllegalStateException.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The scheme and host that CookieManager keys the cookies of a URL by, e.g.
     * "https://www.example.com/index.php?l=1" gives "https://www.example.com".
     */
    public static String getCookieDomain(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost();
    }

    /**
     * Appends the parameters, encoded, to the URL's query, e.g. ".../index.php?l=1" and
     * {source: android} give ".../index.php?l=1&source=android".
     */
    public static String addQueryParameters(String url, Map<String, String> parameters) throws URISyntaxException {
        URI uri = new URI(url);
        StringBuilder result = new StringBuilder(url);
        // The first parameter starts with "?" only when the URL has no query; an empty map returns
        // the URL unchanged.
        char separator = uri.getRawQuery() == null ? '?' : '&';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            result.append(separator).append(URLEncoder(parameter.getKey())).append('=').append(URLEncoder(parameter.getValue()));
            separator = '&';
        }
        return result.toString();
    }

    /**
     * "wifi", "cellular", "ethernet", "other", or "none" without an active network.
     */
    public static String getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both give "none".
        NetworkCapabilities capabilities = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (capabilities == null) {
            return "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    /**
     * The heap this app may use, in bytes, as the system's memory class gives it.
     */
    public static long getMaxMemoryAvailable(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; for example, 256 gives 268435456 bytes.
        return am.getMemoryClass() * 1024L * 1024L;
    }

    /**
     * All the device's cores, online or not, as /sys lists them; the cores the VM sees where it
     * lists none.
     */
    public static int getProcessorCount(Context context) {
        // The pattern counts only cpu0, cpu1 and so on, not entries such as cpufreq or cpuidle.
        File[] cores = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        return cores == null || cores.length == 0 ? Runtime.getRuntime().availableProcessors() : cores.length;
    }

    public static String[] jsonArrayToStringArray(JsonArray jsonArray) {
        String[] strings = new String[jsonArray.size()];
        for (int i = 0; i < strings.length; i++) {
            // Each element must convert through getAsString, so a nested object throws.
            strings[i] = jsonArray.get(i).getAsString();
        }
        return strings;
    }

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String getMd5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Shares convertToHex with SHA1; a missing algorithm or charset is rethrown unchecked.
            return convertToHex(md.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The URL up to its query, e.g. ".../app.js?bust=42" gives ".../app.js".
     */
    public static String getUrlWithoutParameters(String url) {
        // Everything after "?" is dropped, including a fragment that follows the query.
        int queryStart = url.indexOf('?');
        return queryStart == -1 ? url : url.substring(0, queryStart);
    }
}
