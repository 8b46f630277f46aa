/*
 * Wraps a Facebook App Events logger created for the main activity and forwards event names, with
 * optional parameter bundles, to it. Registration is logged as the standard completed-registration
 * event, carrying the method only when one is given; a null method still sends the event with an
 * empty Bundle.
 */
package com.welmevel.sup;

import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

public class SupFacebookLogger {
    private AppEventsLogger facebookLogger;

    private MainActivity activity;

    public SupFacebookLogger (MainActivity activity) {
        this.activity = activity;

        facebookLogger = AppEventsLogger.newLogger(this.activity);
    }

    public void logEvent(String eventName) {
        facebookLogger.logEvent(eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        facebookLogger.logEvent(eventName, parameters);
    }

    public void logRegistration (String registrationMethod) {
        Bundle eventValue = new Bundle();
        if (registrationMethod != null) {
            eventValue.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod);
        }
        logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, eventValue);
    }
}
