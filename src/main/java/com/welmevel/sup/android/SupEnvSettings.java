package com.welmevel.sup.android;

/**
 * Settings of the environment the app runs in, as the web view and analytics report them.
 */
public class SupEnvSettings {

    private final SupResourceProvider resourceProvider;

    public SupEnvSettings(SupResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    /**
     * The app's source name (e.g. "android"), sent in the user agent and the analytics data.
     */
    public String getSource() {
        return resourceProvider.getSource();
    }
}
