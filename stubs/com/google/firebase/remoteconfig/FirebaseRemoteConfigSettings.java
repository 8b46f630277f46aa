// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: plain, local; not the real library.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    /**
     * This value is only logged by this stub's fetchAndActivate and throttles no fetch, unlike
     * Firebase.
     */
    final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("Minimum fetch interval cannot be negative: " + seconds);
            }
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
