/*
 * Checks the order in which AppEGLConfigChooser tries attribute sets against an EGL that accepts
 * only the sets a predicate allows. The fake records every set passed to eglChooseConfig in
 * _tried. The tests can then assert how many sets were tried before one was accepted and what each
 * set held. Four sets are tried at most, the last being a bare ES2 renderable-type request.
 */
package ru.bridanix.nfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEGLConfigChooserTest {
    /**
     * The one config returned for any accepted set, so assertSame shows that the chooser returned
     * what EGL found.
     */
    private static final EGLConfig CONFIG = new EGLConfig() {};
    /**
     * Every attribute array tried, in call order. It is cleared between the two choices in the
     * first test.
     */
    private final List<int[]> _tried = new ArrayList<>();

    /**
     * An EGL that has a config for the attribute sets that accepts takes. A dynamic proxy would
     * initialise EGL10, whose class initialisation is native.
     */
    private final class FakeEgl implements EGL10 {
        private final Predicate<int[]> _accepts;

        FakeEgl(Predicate<int[]> accepts) {
            _accepts = accepts;
        }

        /**
         * Records the set and answers with one config when it is accepted and none otherwise. It
         * always returns true, so a set is refused only through a count of 0.
         */
        public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
            _tried.add(attributes);
            boolean found = _accepts.test(attributes);
            configs[0] = found ? CONFIG : null;
            count[0] = found ? 1 : 0;
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay a0, EGLSurface a1, Object a2) { return false; }
        public EGLContext eglCreateContext(EGLDisplay a0, EGLConfig a1, EGLContext a2, int[] a3) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay a0, EGLConfig a1, int[] a2) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3) { return null; }
        public boolean eglDestroyContext(EGLDisplay a0, EGLContext a1) { return false; }
        public boolean eglDestroySurface(EGLDisplay a0, EGLSurface a1) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay a0, EGLConfig a1, int a2, int[] a3) { return false; }
        public boolean eglGetConfigs(EGLDisplay a0, EGLConfig[] a1, int a2, int[] a3) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int a0) { return null; }
        public EGLDisplay eglGetDisplay(Object a0) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay a0, int[] a1) { return false; }
        public boolean eglMakeCurrent(EGLDisplay a0, EGLSurface a1, EGLSurface a2, EGLContext a3) { return false; }
        public boolean eglQueryContext(EGLDisplay a0, EGLContext a1, int a2, int[] a3) { return false; }
        public String eglQueryString(EGLDisplay a0, int a1) { return null; }
        public boolean eglQuerySurface(EGLDisplay a0, EGLSurface a1, int a2, int[] a3) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay a0, EGLSurface a1) { return false; }
        public boolean eglTerminate(EGLDisplay a0) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int a0, Object a1) { return false; }
    }

    private EGLConfig choose(Predicate<int[]> accepts) {
        // Each call builds a new chooser. The 24 passed in appears at index 9 of the first set
        // tried.
        return new AppEGLConfigChooser(new int[] { 8, 8, 8, 8, 24, 8, 4 }).chooseConfig(new FakeEgl(accepts), null);
    }

    @Test
    public void takesTheFirstAcceptedSetDownToPlainES2() {
        // Only a set with 16 at index 9 and 0 at index 13 is accepted, and that is the third set.
        // The first set carried 24 at index 9 and the second carried 1 at index 13.
        assertSame(CONFIG, choose(attributes -> attributes[9] == 16 && attributes[13] == 0));
        assertEquals(3, _tried.size());
        assertEquals(24, _tried.get(0)[9]);
        assertEquals(1, _tried.get(1)[13]);
        _tried.clear();
        // Accepting only a three-element array is first met by the fourth set, which asks for
        // nothing but renderable type 4.
        assertSame(CONFIG, choose(attributes -> attributes.length == 3));
        assertEquals(4, _tried.size());
        assertArrayEquals(new int[] { EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE }, _tried.get(3));
    }

    @Test
    public void givesNullWhenNoSetIsAccepted() {
        // When no set is accepted, all four are tried and the result is null.
        assertNull(choose(attributes -> false));
        assertEquals(4, _tried.size());
    }
}
