// Stand-in for the Facebook SDK: nothing to set up, there is no network here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
