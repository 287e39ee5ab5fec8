/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (a sign-in service, not rebuilt here): the
 * application context, the executor of Graph requests, and the accounts signed in on this device,
 * which the Graph requests answer from.
 */
package com.facebook;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FacebookSdk {
    private static volatile Context sApplicationContext;
    private static final Executor sExecutor = Executors.newCachedThreadPool();
    private static final Map<String, JSONObject> sDeviceUsers = new ConcurrentHashMap<>();

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }

    public static void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    static Executor getExecutor() {
        return sExecutor;
    }

    /** Keeps the Graph data of a user signed in on this device, under its access token. */
    public static void addDeviceUser(String accessToken, JSONObject user) {
        sDeviceUsers.put(accessToken, user);
    }

    /** The Graph data of the user that holds accessToken, or null for a token not made here. */
    public static JSONObject getDeviceUser(String accessToken) {
        return sDeviceUsers.get(accessToken);
    }
}
