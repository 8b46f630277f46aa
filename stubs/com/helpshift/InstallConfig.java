// Stand-in for the Helpshift SDK's InstallConfig: plain, local; not the real library.
package com.helpshift;

public class InstallConfig {

    /**
     * This stub's Core.install only logs this flag.
     */
    final boolean enableInAppNotification;

    private InstallConfig(boolean enableInAppNotification) {
        this.enableInAppNotification = enableInAppNotification;
    }

    public static class Builder {
        private boolean enableInAppNotification = true;

        public Builder setEnableInAppNotification(boolean enable) {
            enableInAppNotification = enable;
            return this;
        }

        public InstallConfig build() {
            return new InstallConfig(enableInAppNotification);
        }
    }
}
