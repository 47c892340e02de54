// Stand-in for the Huawei Ads consent SDK: keeps the consent status in SharedPreferences.
package com.huawei.hms.ads.consent.inter;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.ads.consent.constant.ConsentStatus;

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
}
