/*
 * Stand-in for the Axmol engine's GL view: a GLSurfaceView with no renderer, as there is no GL
 * here.
 */
package dev.axmol.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class AxmolGLSurfaceView extends GLSurfaceView {
    public AxmolGLSurfaceView(Context context) {
        super(context);
    }
}
