/*
 * Base for the Robolectric tests. Before each test, System.out is replaced by a stream that copies
 * everything into a buffer. After each test, the tracked activities are wound down and the real
 * stream is put back. Subclasses create activities through build or launch so that they get
 * tracked. They wait on native calls with awaitOutput, which polls the buffer while running the
 * main looper.
 */
package ru.bridanix.nfm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the app as Android does and reads what the native stand-in prints. Launched activities
 * are stopped after each test, and their listeners told of the end; onDestroy itself would end the
 * test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * _output holds everything printed during the current test, and _launched holds every
     * controller built, in order.
     */
    private final ByteArrayOutputStream _output = new ByteArrayOutputStream();
    private final List<ActivityController<? extends AppActivity>> _launched = new ArrayList<>();
    private PrintStream _stdout;

    @Before
    public void captureOutput() {
        _stdout = System.out;
        // Autoflush is on, so each println reaches the buffer at once and awaitOutput can see it.
        System.setOut(new PrintStream(new TeeStream(_stdout, _output), true));
    }

    @After
    public void stopLaunched() {
        for (ActivityController<? extends AppActivity> controller : _launched) {
            AppActivity activity = controller.get();
            // Activities that are already finishing are not paused and stopped again.
            if (!activity.isFinishing()) {
                controller.pause().stop();
            }
            // onDestroy is never run, so the Facebook object gets the destroy callback directly
            // when it is a listener.
            if (activity.getFacebook() instanceof AppActivity.Listener) {
                ((AppActivity.Listener) activity.getFacebook()).onActivityDestroy(activity);
            }
        }
        System.setOut(_stdout);
    }

    /** The launcher intent, resolved from the manifest. */
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The controller of the intent's activity, stopped after the test. */
    ActivityController<AppActivity> build(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component, so the manifest's subclass is built.
        // The unchecked cast holds only while that class extends AppActivity.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<AppActivity> controller = (ActivityController<AppActivity>) Robolectric.buildActivity(activityClass, intent);
        _launched.add(controller);
        return controller;
    }

    ActivityController<AppActivity> launch(Intent intent) throws ClassNotFoundException {
        // setup runs the activity through create, start, resume and becoming visible.
        return build(intent).setup();
    }

    AppActivity launch() throws ClassNotFoundException {
        return launch(launcherIntent()).get();
    }

    String output() {
        return _output.toString();
    }

    /** Runs the main looper until the output holds text, for at most five seconds. */
    void awaitOutput(String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. The looper is idled before each check, so
        // posted work can print first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (output().contains(text)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("no \"" + text + "\" in:\n" + output());
    }

    /**
     * Writes every byte to the real stdout and to the buffer. The synchronized methods keep a
     * write from another thread from splitting a call.
     */
    private static final class TeeStream extends java.io.OutputStream {
        private final PrintStream _first;
        private final ByteArrayOutputStream _second;

        TeeStream(PrintStream first, ByteArrayOutputStream second) {
            _first = first;
            _second = second;
        }

        @Override
        public synchronized void write(int b) {
            _first.write(b);
            _second.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            _first.write(b, off, len);
            _second.write(b, off, len);
        }
    }
}
