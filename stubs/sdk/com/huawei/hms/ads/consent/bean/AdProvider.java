// Stand-in for the Huawei Ads consent SDK: an ad provider with its privacy policy link.
package com.huawei.hms.ads.consent.bean;

public class AdProvider {
    private String name;
    private String privacyPolicyUrl;

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
