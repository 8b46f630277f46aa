package com.welmevel.sup.android.billing;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

/**
 * Google Play's billing service. Play promotes in-app products through the game's own shop, so
 * where the app has Google in-app promo, showInAppPromo asks the page to open its shop; elsewhere
 * the base's refusal stands.
 */
public class GoogleBillingService extends GoogleBillingServiceBase {

    public GoogleBillingService(SupMainActivity activity, SupJavascriptInterface supJavascriptInterface, SupLogger logger) {
        super(activity, supJavascriptInterface, logger);
    }

    @Override
    public void showInAppPromo() {
        if (activity.appContext.getResourceProvider().hasGoogleInAppPromo()) {
            jsInterface.openShopIAP();
        } else {
            super.showInAppPromo();
        }
    }
}
