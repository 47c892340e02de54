// Stand-in for the AppLovin SDK: banner events.
package com.applovin.mediation;

/**
 * Declares all eight banner callbacks itself, unlike AppLovin's interface, where six come from the
 * MaxAdListener it extends.
 */
public interface MaxAdViewAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);

    void onAdClicked(MaxAd ad);

    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);
}
