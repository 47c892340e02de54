// Stand-in for the Facebook SDK: a login result signs in the one stand-in user and reports it to the registered callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {
    int LOGIN_REQUEST = 0xface;

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory implements CallbackManager {
        public FacebookCallback<LoginResult> callback;

        public static CallbackManager create() {
            return new Factory();
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST || callback == null)
                return false;
            AccessToken.setCurrentAccessToken(new AccessToken("100000000000001"));
            callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
            return true;
        }
    }
}
