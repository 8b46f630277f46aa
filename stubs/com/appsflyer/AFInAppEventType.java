// Stand-in for the AppsFlyer SDK's AFInAppEventType: plain, local; not the real library.
package com.appsflyer;

public final class AFInAppEventType {
    public static final String COMPLETE_REGISTRATION = "af_complete_registration";
    public static final String PURCHASE = "af_purchase";
    public static final String TUTORIAL_COMPLETION = "af_tutorial_completion";

    private AFInAppEventType() {
    }
}
