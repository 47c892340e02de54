// Stand-in for the AppLovin SDK: initialisation succeeds at once.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        // Listener runs inside initialize, unlike the asynchronous real SDK.
        listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }
}
