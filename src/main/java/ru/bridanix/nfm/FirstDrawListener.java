/*
 * Runs a callback once, right after a view's first draw. register attaches a one-shot draw
 * listener; the first onDraw clears its references and posts the callback, together with removal
 * of the listener, to the front of the main queue.
 */
package ru.bridanix.nfm;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

final class FirstDrawListener implements ViewTreeObserver.OnDrawListener {

    static void register(View view, Runnable callback) {
        FirstDrawListener listener = new FirstDrawListener(view, callback);

        // Before Android O, a draw listener added to the observer of a view that is not yet
        // attached may never fire. So the listener is added when the view attaches, and the attach
        // listener removes itself on attach or detach.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !view.isAttachedToWindow()) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    v.getViewTreeObserver().addOnDrawListener(listener);
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                }
            });
        } else {
            view.getViewTreeObserver().addOnDrawListener(listener);
        }
    }

    @Override
    public void onDraw() {
        View view = _view;
        Runnable callback = _callback;
        // Later draws see null fields and return here, so the callback runs at most once even
        // though the listener stays registered until the posted task runs.
        if(view== null) return;

        _view = null;
        _callback = null;

        // Unregister the listener and run the callback at the front of the main queue.
        _handler.postAtFrontOfQueue(() -> {
            ViewTreeObserver vto = view.getViewTreeObserver();
            // Draw listeners cannot be removed during the draw pass, which is why removal is
            // deferred. A dead observer cannot be used, so it is checked first.
            if(vto.isAlive())
                vto.removeOnDrawListener(this);
            callback.run();
        });
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private View _view;
    private Runnable _callback;

    private FirstDrawListener(View view, Runnable callback) {
        _view = view;
        _callback = callback;
    }
}
