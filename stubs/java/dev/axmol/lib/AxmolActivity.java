/*
 * Stand-in for the Axmol engine's activity (the engine is not rebuilt here): it loads the native
 * libraries, builds the engine's layout around the GL view that onCreateView gives, and keeps the
 * current activity for getContext().
 */
package dev.axmol.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class AxmolActivity extends Activity {
    private static AxmolActivity sContext;
    protected FrameLayout mFrameLayout;
    private AxmolGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLoadNativeLibraries();
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    /** The game's library is loaded by SharedLoader when the activity class initialises. */
    protected void onLoadNativeLibraries() {
        SharedLoader.load();
    }

    public AxmolGLSurfaceView onCreateView() {
        return new AxmolGLSurfaceView(this);
    }

    public AxmolGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).show();
    }
}
