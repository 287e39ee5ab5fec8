/*
 * Stand-in for Firebase Cloud Messaging, a cloud service whose SDK needs Google's servers: the
 * registration token is made on the device, once, on a background thread, and handed out through
 * a play-services-tasks Task as the SDK does.
 */
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();
    private final Executor _executor = Executors.newSingleThreadExecutor();
    private String _token;

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return Tasks.call(_executor, () -> {
            if (_token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                _token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            }
            return _token;
        });
    }
}
