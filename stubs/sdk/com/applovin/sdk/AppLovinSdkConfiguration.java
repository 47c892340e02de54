// Stand-in for the AppLovin SDK: configuration handed to the initialisation listener (nothing in it is read).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
