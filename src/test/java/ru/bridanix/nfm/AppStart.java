/*
 * Launches the app from its launcher intent and prints the activity class and each child of its
 * engine layout. It then waits for the first visible-rect report and prints the messaging token.
 * The token wait idles the main looper up to 100 times at 10 ms, about one second, and prints
 * whatever token is there, even an empty one.
 */
package ru.bridanix.nfm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The README's start: launches the app as Android does, under Robolectric, and shows its state. */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        ActivityController<AppActivity> controller = launch(launcherIntent());
        AppActivity activity = controller.get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launched " + activity.getClass().getName() + "; its engine layout:");
        for (int i = 0; i < layout.getChildCount(); i++) {
            System.out.println("  layout child " + i + ": " + layout.getChildAt(i));
        }
        awaitOutput("visibleRectChangedJNI(");
        for (int i = 0; i < 100 && activity.getDeviceToken().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Messaging token: " + activity.getDeviceToken());
    }
}
