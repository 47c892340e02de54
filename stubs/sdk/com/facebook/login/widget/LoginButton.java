// Stand-in for the Facebook SDK: a plain button whose click signs in the stand-in user through the CallbackManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private CallbackManager callbackManager;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
        // Unlike the real button, no login screen opens and the click can't cancel or fail.
        setOnClickListener(v -> {
            if (callbackManager != null)
                callbackManager.onActivityResult(CallbackManager.LOGIN_REQUEST, Activity.RESULT_OK, null);
        });
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManager.Factory) callbackManager).callback = callback;
    }
}
