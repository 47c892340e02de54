// Stand-in for the Facebook SDK: answers /me for the stand-in user on the main thread, with no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Ignored, unlike the real request, which returns only the fields named in the parameters.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        JSONObject me = accessToken == null ? null : new JSONObject(Map.of("id", accessToken.userId,
                "first_name", "Test", "last_name", "User", "email", "fb.user@example.com"));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }
}
