package ru.bridanix.nfm;

import android.content.Context;

import dev.axmol.lib.AxmolGLSurfaceView;

/**
 * The game's GL view, created by AppActivity.onCreateView.
 */
public class AppGLSurfaceView extends AxmolGLSurfaceView {
    public AppGLSurfaceView(Context context) {
        super(context);
    }
}
