// Stand-in for the Huawei Ads consent SDK: consent states, in the SDK's order.
package com.huawei.hms.ads.consent.constant;

public enum ConsentStatus {
    PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
