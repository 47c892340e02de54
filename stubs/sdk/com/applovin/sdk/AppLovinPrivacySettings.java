// Stand-in for the AppLovin SDK: the stand-in ads are not personalised, so the consent flag is not needed.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
