/*
 * Checks that openFAQ and openLiveSupportChat turn the page's JSON into extras on the intent that
 * opens the Helpshift screen. supportScreen takes the next started activity and confirms which
 * screen it opens. Without hasArbitraryTypes, metadata and issue field values reach the intent as
 * text, so 7 becomes "7" and 12 becomes "12". With it, numbers, booleans, nested objects and
 * arrays keep their JSON types. The language test has the page answer its language query and
 * expects that value as the language extra.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.helpshift.support.HSActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportChatTest {

    /** The Helpshift screen the app opened last, with what it was given. */
    private static Intent supportScreen(RunningApp app) {
        // Each call consumes the next started activity, so repeated calls see the screens in the
        // order they were opened.
        Intent screen = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(HSActivity.class.getName(), screen.getComponent().getClassName());
        return screen;
    }

    @Test
    public void theFaqOpensWithThePagesMetadataTagsAndIssueFieldsAsText() throws Exception {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));

        app.bridge().openFAQ("{\"meta\":{\"userID\":\"42\",\"level\":7},\"tags\":[\"vip\",\"android\"],"
                + "\"custom\":{\"world\":\"s1\",\"day\":12}}");

        Intent faq = supportScreen(app);
        assertEquals("faq", faq.getStringExtra("screen"));
        JSONObject metadata = new JSONObject(faq.getStringExtra("customMetadata"));
        assertEquals("42", metadata.get("userID"));
        assertEquals("7", metadata.get("level"));
        // Tags are passed as the text of a JSON array, compared in the array's own formatting.
        assertEquals(new JSONArray("[\"vip\",\"android\"]").toString(), faq.getStringExtra("tags"));
        JSONObject issueFields = new JSONObject(faq.getStringExtra("customIssueFields"));
        assertEquals("s1", issueFields.get("world"));
        assertEquals("12", issueFields.get("day"));
    }

    @Test
    public void theLiveChatWithArbitraryTypesKeepsTheValuesTypes() throws Exception {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));

        app.bridge().openLiveSupportChat("{\"hasArbitraryTypes\":true,\"meta\":{\"level\":7,\"paying\":true},"
                + "\"custom\":{\"world\":{\"id\":3,\"speed\":[1,4]}}}");

        Intent chat = supportScreen(app);
        assertEquals("conversation", chat.getStringExtra("screen"));
        JSONObject metadata = new JSONObject(chat.getStringExtra("customMetadata"));
        assertEquals(7, metadata.get("level"));
        assertEquals(true, metadata.get("paying"));
        JSONObject world = new JSONObject(chat.getStringExtra("customIssueFields")).getJSONObject("world");
        assertEquals(3, world.get("id"));
        assertEquals(4, world.getJSONArray("speed").get(1));
    }

    @Test
    public void theSupportLanguageIsThePagesLanguage() {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
        app.clientReady("4711");

        // Once the page answers the language query, even an empty configuration opens the screen
        // in that language.
        app.page().answer("hup.config.userDataLocal.lang", "{\"language\":\"de\"}");
        app.bridge().openFAQ("{}");

        assertEquals("de", supportScreen(app).getStringExtra("language"));
    }
}
