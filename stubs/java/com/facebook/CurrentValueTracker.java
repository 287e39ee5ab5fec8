/*
 * Stand-in for the Facebook Android SDK's token and profile trackers' common part (a sign-in
 * service, not rebuilt here): a tracker is told of each change of the current value on the main
 * thread, as the SDK's broadcasts do, until it stops tracking.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

abstract class CurrentValueTracker<T> {
    private final List<CurrentValueTracker<T>> _trackers;
    private volatile boolean _tracking = true;

    /** Tracking starts on construction. */
    CurrentValueTracker(List<CurrentValueTracker<T>> trackers) {
        _trackers = trackers;
        _trackers.add(this);
    }

    abstract void onChanged(T oldValue, T currentValue);

    public void stopTracking() {
        _tracking = false;
        _trackers.remove(this);
    }

    static <T> void notifyChanged(List<CurrentValueTracker<T>> trackers, T oldValue, T currentValue) {
        if (oldValue == currentValue) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (CurrentValueTracker<T> tracker : trackers) {
            handler.post(() -> {
                if (tracker._tracking) {
                    tracker.onChanged(oldValue, currentValue);
                }
            });
        }
    }
}
