// Stand-in for the Google Consent SDK: keeps the consent status in SharedPreferences and reports it back.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("google_consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Ignores publisherIds and answers synchronously from saved status; the real SDK queries
        // its server.
        listener.onConsentInfoUpdated(ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name())));
    }

    public List<AdProvider> getAdProviders() {
        return List.of(new AdProvider("AppLovin", "https://www.applovin.com/privacy/"));
    }
}
