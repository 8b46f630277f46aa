// Stand-in for the Helpshift SDK's support screen: plain, local; not the real library.
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Shows, as plain text, which support screen was asked for and what it was given. */
public class HSActivity extends Activity {

    static final String EXTRA_SCREEN = "screen";
    static final String EXTRA_LANGUAGE = "language"; // put in by Core.startSupportScreen
    static final String EXTRA_SHOW_CONVERSATION_INFO = "showConversationInfoScreen";
    static final String EXTRA_METADATA = "customMetadata";
    static final String EXTRA_TAGS = "tags";
    static final String EXTRA_ISSUE_FIELDS = "customIssueFields";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String screen = intent.getStringExtra(EXTRA_SCREEN);
        setTitle("faq".equals(screen) ? "Helpshift FAQs" : "Helpshift conversation");
        TextView text = new TextView(this);
        text.setText("Screen: " + screen
                + "\nLanguage: " + intent.getStringExtra(EXTRA_LANGUAGE)
                + "\nConversation info screen: " + intent.getBooleanExtra(EXTRA_SHOW_CONVERSATION_INFO, false)
                + "\nMetadata: " + intent.getStringExtra(EXTRA_METADATA)
                + "\nTags: " + intent.getStringExtra(EXTRA_TAGS)
                + "\nCustom issue fields: " + intent.getStringExtra(EXTRA_ISSUE_FIELDS));
        setContentView(text);
    }
}
