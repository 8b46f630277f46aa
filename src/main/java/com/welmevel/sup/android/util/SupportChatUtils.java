/*
 * Turns a JSON string of support-chat parameters into Java maps and a Helpshift Metadata. Each
 * public method parses the string again, so malformed text throws JSONException. A missing "meta"
 * or "custom" object gives an empty map, and missing "tags" gives an empty array. toMap does the
 * per-key work. buildHelpShiftParams has it keep JSON types, recursing through toJava into nested
 * objects and arrays. The Metadata and custom-field builders have it turn every value into its
 * String.valueOf text.
 */
package com.welmevel.sup.android.util;

import com.helpshift.support.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the support-chat parameters the page sends to openFAQ and openLiveSupportChat:
 * {"meta": {...}, "tags": [...], "custom": {...}, "hasArbitraryTypes": bool}. Every part is
 * optional. Without arbitrary types, meta and custom values are taken as text; with them, they
 * keep their JSON types (numbers, booleans, lists, maps).
 */
public class SupportChatUtils {

    private static final String META_KEY = "meta";
    private static final String TAGS_KEY = "tags";
    private static final String CUSTOM_KEY = "custom";

    /**
     * @return "meta" and "custom", each a map of the typed values
     */
    public Map<String, Object> buildHelpShiftParams(String helpshiftIssueParams) throws JSONException {
        JSONObject json = new JSONObject(helpshiftIssueParams);
        Map<String, Object> params = new HashMap<>();
        // Both keys are always in the result. When a key is absent or is not an object,
        // optJSONObject gives null and toMap turns that into an empty map.
        params.put(META_KEY, toMap(json.optJSONObject(META_KEY), true));
        params.put(CUSTOM_KEY, toMap(json.optJSONObject(CUSTOM_KEY), true));
        return params;
    }

    public Metadata buildMetadataFromJsonString(String helpshiftIssueParams) throws JSONException {
        JSONObject json = new JSONObject(helpshiftIssueParams);
        JSONArray tagsJson = json.optJSONArray(TAGS_KEY);
        // tagsJson is null when "tags" is absent or is not an array. The array then has length
        // zero, so the loop never reads tagsJson.
        String[] tags = new String[tagsJson == null ? 0 : tagsJson.length()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = tagsJson.getString(i);
        }
        return new Metadata(toMap(json.optJSONObject(META_KEY), false), tags);
    }

    public Map<String, Object> buildCustomIssueFieldsFromJsonString(String helpshiftIssueParams) throws JSONException {
        return toMap(new JSONObject(helpshiftIssueParams).optJSONObject(CUSTOM_KEY), false);
    }

    private static Map<String, Object> toMap(JSONObject json, boolean typed) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                // In text mode {"level": 5} gives "5", a nested object gives its JSON text, and a
                // JSON null gives "null".
                map.put(key, typed ? toJava(value) : String.valueOf(value));
            }
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        // Objects become maps and arrays become lists, converted element by element. So
        // {"a":[1,{"b":null}]} gives a map whose "a" is a list holding 1 and a map with b mapped
        // to null.
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value, true);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is org.json's marker for a JSON null; callers get a plain Java null
        // instead, which HashMap and ArrayList both accept.
        return value == JSONObject.NULL ? null : value;
    }
}
