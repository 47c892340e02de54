// Stand-in for the AppLovin SDK: initialisation settings (ignored here).
package com.applovin.sdk;

import android.content.Context;

/**
 * The builder ignores the SDK key, context and mediation provider, and build gives an empty
 * object, unlike AppLovin's, which keeps them.
 */
public class AppLovinSdkInitializationConfiguration {
    public static Builder builder(String sdkKey, Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder setMediationProvider(String mediationProvider) {
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration();
        }
    }
}
