// Stand-in for the Huawei Ads consent SDK: keeps the consent status in SharedPreferences and reports it back.
package com.huawei.hms.ads.consent.inter;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;

import java.util.List;

public class Consent {
    private final SharedPreferences prefs;

    private Consent(Context context) {
        prefs = context.getSharedPreferences("hms_consent", Context.MODE_PRIVATE);
    }

    public static Consent getInstance(Context context) {
        return new Consent(context);
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    /**
     * Replies at once: saved status, isNeedConsent true, one fixed provider; the real SDK asks its
     * server.
     */
    public void requestConsentUpdate(ConsentUpdateListener listener) {
        listener.onSuccess(ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name())), true,
                List.of(new AdProvider("Huawei Ads", "https://consumer.huawei.com/privacy/")));
    }
}
