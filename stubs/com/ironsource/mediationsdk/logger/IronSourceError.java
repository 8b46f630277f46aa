// Plain stand-in for the IronSource mediation SDK's error type, written from what the app's
// AdManager reads. Not the real SDK.
package com.ironsource.mediationsdk.logger;

/**
 * An error code and message, as handed to a listener's failure callback.
 */
public class IronSourceError {

    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
