// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (the remote config
// service is not available): the settings given to FirebaseRemoteConfig.
package com.google.firebase.remoteconfig;

/**
 * Holds one developer-mode flag, copied from the Builder when build is called, so later Builder
 * changes do not reach it.
 */
public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.developerModeEnabled = builder.developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }

    public static class Builder {

        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            this.developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
