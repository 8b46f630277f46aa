// Stand-in for the Facebook SDK's login screen: plain, local; not the real library.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Two buttons: "Sign in" finishes with RESULT_OK, "Cancel" with RESULT_CANCELED. */
public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Log in with Facebook");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView asks = new TextView(this);
        // "permissions" is the extra that the LoginManager stand-in puts in.
        asks.setText("The app asks for: " + getIntent().getStringArrayListExtra("permissions"));
        layout.addView(asks);
        layout.addView(button("Sign in", RESULT_OK));
        layout.addView(button("Cancel", RESULT_CANCELED));
        setContentView(layout);
    }

    private Button button(String text, int result) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            setResult(result);
            finish();
        });
        return button;
    }
}
