// Stand-in for the AppLovin SDK: a loaded ad (nothing in it is read).
package com.applovin.mediation;

public interface MaxAd {
}
