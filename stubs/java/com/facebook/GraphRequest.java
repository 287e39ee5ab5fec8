/*
 * Stand-in for the Facebook Android SDK's GraphRequest (a sign-in service, not rebuilt here):
 * answers from the data of the user that the access token belongs to, on a background thread, and
 * calls back on the main thread. It answers the user's own node ("me" or its id), with the fields
 * asked for, or id and name by default.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken _accessToken;
    private final String _graphPath;
    private final Bundle _parameters;
    private final HttpMethod _httpMethod;
    private final Callback _callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        _accessToken = accessToken;
        _graphPath = graphPath;
        _parameters = parameters != null ? parameters : new Bundle();
        _httpMethod = httpMethod;
        _callback = callback;
    }

    public void executeAsync() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        FacebookSdk.getExecutor().execute(() -> {
            GraphResponse response = executeAndWait();
            if (_callback != null) {
                mainHandler.post(() -> _callback.onCompleted(response));
            }
        });
    }

    public GraphResponse executeAndWait() {
        JSONObject user = _accessToken != null ? FacebookSdk.getDeviceUser(_accessToken.getToken()) : null;
        if (user == null) {
            return new GraphResponse(null, new FacebookRequestError(190, "Invalid OAuth access token."));
        }
        String path = _graphPath.startsWith("/") ? _graphPath.substring(1) : _graphPath;
        if (_httpMethod != HttpMethod.GET || !(path.equals("me") || path.equals(user.optString("id")))) {
            return new GraphResponse(null, new FacebookRequestError(2500, "Unknown path components: /" + path));
        }
        try {
            JSONObject json = new JSONObject();
            String fields = _parameters.getString("fields", "id,name");
            for (String field : fields.split(",")) {
                String name = field.trim().split("[.{]")[0];
                if (user.has(name)) {
                    json.put(name, user.get(name));
                }
            }
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(1, e.getMessage()));
        }
    }
}
