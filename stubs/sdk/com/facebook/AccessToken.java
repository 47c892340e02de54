// Stand-in for the Facebook SDK: the stand-in user's token, current from sign-in until logOut (in memory).
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    final String userId;

    AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken)
            AccessTokenTracker.changed(old, accessToken);
    }

    public boolean isExpired() {
        return false;
    }
}
