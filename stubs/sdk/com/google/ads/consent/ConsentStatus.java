// Stand-in for the Google Consent SDK: consent states, in the SDK's order.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
