/*
 * Stand-in for the Facebook Android SDK's GraphResponse (a sign-in service, not rebuilt here): a
 * Graph request's answer: its JSON, or its error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject _json;
    private final FacebookRequestError _error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        _json = json;
        _error = error;
    }

    public JSONObject getJSONObject() {
        return _json;
    }

    public FacebookRequestError getError() {
        return _error;
    }
}
