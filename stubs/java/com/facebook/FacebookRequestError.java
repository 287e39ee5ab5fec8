/*
 * Stand-in for the Facebook Android SDK's FacebookRequestError (a sign-in service, not rebuilt
 * here): why a Graph request failed.
 */
package com.facebook;

public final class FacebookRequestError {
    private final int _errorCode;
    private final String _errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        _errorCode = errorCode;
        _errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + _errorCode + ", errorMessage: " + _errorMessage + "}";
    }
}
