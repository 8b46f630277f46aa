// Stand-in for the Helpshift SDK's Support: plain, local; not the real library.
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.Core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/** Opens the stand-in support screen, HSActivity, with what it should show as extras. */
public final class Support {

    private static final Support INSTANCE = new Support();

    private Support() {
    }

    public static Support getInstance() {
        return INSTANCE;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        show(activity, "faq", config);
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        show(activity, "conversation", config);
    }

    private static void show(Activity activity, String screen, ApiConfig config) {
        Intent intent = new Intent(activity, HSActivity.class)
                .putExtra(HSActivity.EXTRA_SCREEN, screen)
                .putExtra(HSActivity.EXTRA_SHOW_CONVERSATION_INFO, config.showConversationInfoScreen);
        if (config.customMetadata != null) {
            intent.putExtra(HSActivity.EXTRA_METADATA, new JSONObject(config.customMetadata.data).toString())
                    .putExtra(HSActivity.EXTRA_TAGS, new JSONArray(Arrays.asList(config.customMetadata.tags)).toString());
        }
        if (config.customIssueFields != null) {
            intent.putExtra(HSActivity.EXTRA_ISSUE_FIELDS, new JSONObject(config.customIssueFields).toString());
        }
        // Before Core.install succeeds, this only logs a warning: nothing opens, and the caller is
        // not told.
        Core.startSupportScreen(activity, intent);
    }
}
