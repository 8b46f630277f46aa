// Stand-in for the Facebook SDK's CallbackManager: plain, local; not the real library.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/** Takes the app's activity results; the login result goes to the callback registered for it. */
public interface CallbackManager {

    /** Returns true when the result belonged to the SDK (the login screen's request code). */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode);
                }
            };
        }
    }
}
