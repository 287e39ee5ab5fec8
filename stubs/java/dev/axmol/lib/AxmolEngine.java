/*
 * Stand-in for the Axmol engine's Java side: one thread stands for the engine's GL thread.
 */
package dev.axmol.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AxmolEngine {
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static void runOnGLThread(Runnable runnable) {
        sGLThread.execute(runnable);
    }
}
