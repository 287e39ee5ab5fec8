/*
 * Chooses an EGL configuration for the game's GL view from seven attributes that native code
 * supplies. It tries four attribute sets one after another, loosening depth first, then dropping
 * multisampling, and finally accepting any ES2-capable config. The first set the display can
 * satisfy wins; if none can, it logs an error and returns null.
 */
package ru.bridanix.nfm;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class AppEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

    private final static String TAG = AppEGLConfigChooser.class.getSimpleName();

    /**
     * Read in order as red, green, blue, alpha, depth, stencil and sample count, so the array must
     * hold at least seven values.
     */
    private final int[] _configAttributes;

    /**
     * Bit that requests OpenGL ES 2 support in EGL_RENDERABLE_TYPE.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public AppEGLConfigChooser(int[] attributes) {
        _configAttributes = attributes;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        final int redBits = _configAttributes[0];
        final int greenBits = _configAttributes[1];
        final int blueBits = _configAttributes[2];
        final int alphaBits = _configAttributes[3];
        final int depthBits = _configAttributes[4];
        final int stencilBits = _configAttributes[5];
        final int multisamplingCount = _configAttributes[6];

        // a requested depth of 24 bits or more falls back to 16 bits
        final int fallbackDepth = depthBits >= 24 ? 16 : depthBits;
        // A sample count of 0 turns sample buffers off in the first two sets.
        final boolean multisample = multisamplingCount > 0;

        // attribute sets are tried in order, from the most to the least demanding
        final int[][] attribs = {
                {EGL10.EGL_RED_SIZE, redBits, EGL10.EGL_GREEN_SIZE, greenBits, EGL10.EGL_BLUE_SIZE, blueBits, EGL10.EGL_ALPHA_SIZE, alphaBits, EGL10.EGL_DEPTH_SIZE, depthBits, EGL10.EGL_STENCIL_SIZE, stencilBits, EGL10.EGL_SAMPLE_BUFFERS, multisample ? 1 : 0, EGL10.EGL_SAMPLES, multisamplingCount, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE},
                {EGL10.EGL_RED_SIZE, redBits, EGL10.EGL_GREEN_SIZE, greenBits, EGL10.EGL_BLUE_SIZE, blueBits, EGL10.EGL_ALPHA_SIZE, alphaBits, EGL10.EGL_DEPTH_SIZE, fallbackDepth, EGL10.EGL_STENCIL_SIZE, stencilBits, EGL10.EGL_SAMPLE_BUFFERS, multisample ? 1 : 0, EGL10.EGL_SAMPLES, multisamplingCount, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE},
                {EGL10.EGL_RED_SIZE, redBits, EGL10.EGL_GREEN_SIZE, greenBits, EGL10.EGL_BLUE_SIZE, blueBits, EGL10.EGL_ALPHA_SIZE, alphaBits, EGL10.EGL_DEPTH_SIZE, fallbackDepth, EGL10.EGL_STENCIL_SIZE, stencilBits, EGL10.EGL_SAMPLE_BUFFERS, 0, EGL10.EGL_SAMPLES, 0, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE},
                {EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}
        };
        // With 8/8/8/8 color, depth 24, stencil 8 and 4 samples, the sets ask in turn for exactly
        // those values, then depth 16 with 4 samples, then depth 16 without samples, then any ES2
        // config. Requested sizes act as minimums in eglChooseConfig.
        for (int[] attrib: attribs) {
            EGLConfig ret = doChooseConfig(egl, display, attrib);
            if (ret != null) {
                return ret;
            }
        }
        Log.e(TAG, "Can not select an EGLConfig for rendering.");

        return null;
    }

    private EGLConfig doChooseConfig(EGL10 egl, EGLDisplay display, int[] attribs)
    {
        int[] configNum = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one config. A set counts as satisfied only if the call succeeds and
        // reports at least one match.
        if ( !(egl.eglChooseConfig(display, attribs, configs, 1, configNum) && configNum[0] > 0 ) ) {
            return null;
        }
        return configs[0];
    }
}
