package com.welmevel.sup;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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

    public static String mapToJson(@NonNull Map<String, String> hashMap) {
        return toJsonObjectString(hashMap);
    }

    public static String mapToJsonString(@NonNull Map<String, String> hashMap) {
        return toJsonObjectString(hashMap);
    }

    private static String toJsonObjectString(@NonNull Map<String, String> hashMap) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            try {
                json.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString()
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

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

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String ret = null;
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        ret = convertToHex(sha1hash);
        return ret;
    }

    public static void sendApiRequest(final String action, final Map<String, String> map) {
                new Thread( new Runnable() {
                    String action = null;
                    Map<String, String> map = null;

                    public void run() {
                        try {
                            URL url = new URL(MainActivity.getInstance().getBaseURL());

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
                            for (String key : map.keySet()) {
                                String element = map.get(key);
                                if (it > 0)
                                    sb.append("&");
                                sb.append(String.format("%s=%s", key, URLEncoder.encode(element, "UTF-8")));
                                it++;
                            }

                            String data = sb.toString();
                            String dataEncoded = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
                            dataEncoded = URLEncoder.encode(dataEncoded, "UTF-8");
                            String key = "open";
                            String hashInput = key + action + dataEncoded;
                            String hashHmac = SHA1(hashInput);
                            String additionalParameters = "&data=" + dataEncoded + "&hash=" + hashHmac;

                            resultUrl = resultUrl + "index.php?eID=api&key=" + key + "&action=" + action + additionalParameters;
                            Log.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_START OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

                            URL urlObject = new URL(resultUrl);
                            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObject.openConnection());
                            urlConnection.setRequestMethod("POST");
                            urlConnection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(MainActivity.getInstance().getBaseURL()));
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            Log.i(DEBUG_TAG, "WELMEVEL_API url: " + resultUrl);
                            Log.i(DEBUG_TAG, "WELMEVEL_API decodedData: " + data);
                            Log.i(DEBUG_TAG, "WELMEVEL_API response code: " + urlConnection.getResponseCode() + "(" + urlConnection.getResponseMessage() + ")");
                            Log.i(DEBUG_TAG, "WELMEVEL_API_REQUEST_END OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
                        } catch (Exception e) {
                            Log.e(DEBUG_TAG, "send api request exception " );
                            e.printStackTrace();
                        }
                    }

                    Runnable init(String action, Map<String, String> map) {
                        this.action = action;
                        this.map = map;
                        return this;
                    }
                }.init(action, map)).start();
    }
}
