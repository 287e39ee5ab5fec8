/*
 * Stand-in for the Axmol engine's library loader: it loads the native stand-in of the game's
 * library (stubs/native/nfm.c), which must be on java.library.path.
 */
package dev.axmol.lib;

public class SharedLoader {
    public static void load() {
        System.loadLibrary("nfm");
    }
}
