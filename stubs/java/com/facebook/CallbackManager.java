/*
 * Stand-in for the Facebook Android SDK's CallbackManager (a sign-in service, not rebuilt here):
 * hands an activity result to the callback registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface CallbackManager {
    /** True when a callback registered for requestCode took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private final Map<Integer, Callback> _callbacks = new ConcurrentHashMap<>();

        public void registerCallback(int requestCode, Callback callback) {
            _callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = _callbacks.get(requestCode);
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
