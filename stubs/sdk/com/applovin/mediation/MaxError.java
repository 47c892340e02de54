// Stand-in for the AppLovin SDK: an ad error (nothing in it is read).
package com.applovin.mediation;

public interface MaxError {
}
