// Stand-in for the AppsFlyer SDK's AFInAppEventParameterName: plain, local; not the real library.
package com.appsflyer;

public final class AFInAppEventParameterName {
    public static final String REGSITRATION_METHOD = "af_registration_method"; // sic, as the app spells it
    public static final String REVENUE = "af_revenue";
    public static final String CURRENCY = "af_currency";
    public static final String CONTENT_ID = "af_content_id";
    public static final String PRICE = "af_price";
    public static final String TUTORIAL_ID = "af_tutorial_id";

    private AFInAppEventParameterName() {
    }
}
