/*
 * Drives AppActivity under Robolectric, launched by AppTestBase from the manifest's launcher
 * intent, and checks both its Android-side effects and the native calls it makes, read from the
 * captured standard output. Work that the activity posts to the main looper only runs when a test
 * idles that looper. Work on other threads has to be polled for, so most tests idle or poll before
 * they assert. Separate tests cover launch and first-frame reporting, hot starts, deep links,
 * keychain storage with backup notification, dialogs, the clipboard, key handling, permissions,
 * the static string, date, network and device helpers, and the order in which listeners are
 * called.
 */
package ru.bridanix.nfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationStartInfo;
import android.app.IApplicationStartInfoCompleteListener;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import dev.axmol.lib.AxmolEditBox;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager.ApplicationStartInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AppActivityTest extends AppTestBase {
    /**
     * The first child of the content view is the engine layout. The tests expect the GL view as
     * its first child and, until the first frame, a second covering child.
     */
    private static ViewGroup engineLayout(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * True when any line logged under the tag contains the text. ShadowLog keeps every line logged
     * during the test.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Counts how often dataChanged was called on BackupManager, so a test can compare the count
     * before and after a keychain write.
     */
    private static int dataChangedCount() {
        return shadowOf(new BackupManager(RuntimeEnvironment.getApplication())).getDataChangedCount();
    }

    @Test
    public void launchSetsUpEngineCoverServicesAndToken() throws Exception {
        AppActivity activity = launch();
        // The launcher intent resolves to AppActivityFree, so the manifest's launcher activity is
        // that subclass and not AppActivity itself.
        assertTrue(activity instanceof AppActivityFree);
        ViewGroup layout = engineLayout(activity);
        assertTrue(layout.getChildAt(0) instanceof AppGLSurfaceView);
        // At launch the GL view is invisible and a second child covers it. The next test shows how
        // the first draw and the first frame change this.
        assertEquals(View.INVISIBLE, layout.getChildAt(0).getVisibility());
        assertEquals(2, layout.getChildCount());
        assertTrue(activity.getFacebook() instanceof Facebook);
        assertNotNull(activity._firebaseAnalytics);
        // The backup notification is seen only after the main looper runs, so the count is read
        // first, then the write is made and the looper idled before comparing.
        int changes = dataChangedCount();
        activity.setKeychainValue("launch", "1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(changes + 1, dataChangedCount());
        // The device token arrives asynchronously. The loop polls up to 500 times at 10 ms, about
        // five seconds, and idles the looper each time so that posted callbacks can deliver it.
        for (int i = 0; i < 500 && activity.getDeviceToken().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.getDeviceToken().length() > 20);
        assertTrue(output().contains("getGfxContextAttrsJNI()"));
    }

    @Test
    public void firstDrawShowsGLViewAndFirstFrameRemovesCoverThenReports() throws Exception {
        AppActivity activity = launch();
        ViewGroup layout = engineLayout(activity);
        // Dispatching onDraw on the decor view's observer plays the first draw. After idling, the
        // GL view is visible but the cover is still there, so there are still two children.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.getGLSurfaceView().getVisibility());
        assertEquals(2, layout.getChildCount());

        // Only the first-frame callback removes the cover. The startup trace must not be logged
        // yet at that point.
        AppActivity.onGameFirstFrame(100, 200, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout.getChildCount());
        assertFalse(logged("StartupTrace", "StartupTrace:"));

        // Moving the looper clock ten seconds ahead runs the delayed report. It is logged, sent to
        // Crashlytics as a log line and sent to Analytics as the app_startup event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(logged("StartupTrace", "StartupTrace: proc_ms="));
        assertTrue(logged("FirebaseCrashlytics", "log StartupTrace: proc_ms="));
        assertTrue(logged("FirebaseAnalytics", "logEvent app_startup"));
    }

    /**
     * Reads by reflection the start-info listener that the activity registered with
     * ActivityManager, calls it the way the platform would when start info completes, then runs
     * the looper.
     */
    private static void deliverStartInfo(Activity activity, ApplicationStartInfo info) throws Exception {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        IApplicationStartInfoCompleteListener listener = ReflectionHelpers.getField(am, "mAppStartInfoCompleteListener");
        listener.onApplicationStartInfoComplete(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotStartIsReportedOncePerLaunch() throws Exception {
        ActivityController<AppActivity> controller = launch(launcherIntent());
        ApplicationStartInfo hot = ApplicationStartInfoBuilder.newBuilder()
                .setStartType(ApplicationStartInfo.START_TYPE_HOT)
                .setReason(ApplicationStartInfo.START_REASON_LAUNCHER).build();
        // The launch and first-frame timestamps are 5_042_000_000 − 5_000_000_000 = 42_000_000 ns
        // apart, so the report is expected to contain ttid_ms=42.
        hot.addStartupTimestamp(ApplicationStartInfo.START_TIMESTAMP_LAUNCH, 5_000_000_000L);
        hot.addStartupTimestamp(ApplicationStartInfo.START_TIMESTAMP_FIRST_FRAME, 5_042_000_000L);
        // Two restart cycles each deliver the same hot-start info, yet exactly one "StartupTrace
        // hot:" line may appear, so only one report is made per launch.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().resume();
            deliverStartInfo(controller.get(), hot);
        }
        long reports = ShadowLog.getLogsForTag("StartupTrace").stream()
                .filter(log -> log.msg.startsWith("StartupTrace hot:")).count();
        assertEquals(1, reports);
        assertTrue(logged("StartupTrace", "ttid_ms=42 "));
        assertTrue(logged("FirebaseAnalytics", "logEvent app_hot_start"));
    }

    @Test
    public void deepLinksReachNativeAtLaunchAndLater() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nfm://race/7")).addCategory(Intent.CATEGORY_BROWSABLE);
        String activityName = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        ActivityController<AppActivity> controller = launch(link.setClassName(RuntimeEnvironment.getApplication(), activityName));
        awaitOutput("handleDeepLinkJNI(nfm://race/7)");
        // A later intent to the running activity arrives through onNewIntent and must reach native
        // as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nfm://garage")));
        awaitOutput("handleDeepLinkJNI(nfm://garage)");
    }

    @Test
    public void keychainStoresReadsAndTellsBackup() throws Exception {
        AppActivity activity = launch();
        // Keys that were never set read back as an empty string and as false.
        assertEquals("", activity.getKeychainValue("name"));
        assertFalse(activity.getKeychainBool("music"));
        int changes = dataChangedCount();
        activity.setKeychainValue("name", "Racer");
        activity.setKeychainBool("music", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Racer", activity.getKeychainValue("name"));
        assertTrue(activity.getKeychainBool("music"));
        // Each of the two writes notifies backup once, so the count grows by exactly two.
        assertEquals(changes + 2, dataChangedCount());
    }

    @Test
    public void dialogOkAndCancelRunTheNativeCallback() throws Exception {
        AppActivity activity = launch();
        // showDialog goes through the main looper, so the dialog exists only after idling.
        activity.showDialog("Title", "Message");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // The OK button must call dialogButtonClickJNI(). awaitOutput polls because the call may
        // be printed later.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitOutput("dialogButtonClickJNI()");

        activity.showDialog("Title", "Again");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog must also call the callback. Splitting on the call text with limit
        // -1 gives n + 1 pieces for n calls, so 3 pieces means two calls in all.
        for (int i = 0; i < 500 && output().split("dialogButtonClickJNI\\(\\)", -1).length < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, output().split("dialogButtonClickJNI\\(\\)", -1).length);

        // A message still queued when the activity is gone shows no dialog.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Here the handler is built with null. After the looper runs, the latest dialog must still
        // be the same object, so no new dialog was made.
        new AppHandler(null).obtainMessage(AppHandler.HANDLER_SHOW_DIALOG, new AppHandler.DialogMessage("Title", "Gone")).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void clipboardIsWrittenAndReadFromAnotherThread() throws Exception {
        AppActivity activity = launch();
        // The read runs on its own thread while the test keeps idling the main looper. A read that
        // waits on main-thread work can then finish within about five seconds.
        ReflectionHelpers.callInstanceMethod(activity, "setClipboardText", ClassParameter.from(String.class, "lap 1:02"));
        Future<String> text = Executors.newSingleThreadExecutor().submit(
                () -> ReflectionHelpers.callInstanceMethod(activity, "getClipboardText"));
        for (int i = 0; i < 500 && !text.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("lap 1:02", text.get());
    }

    @Test
    public void visibleRectIsReportedWhileStarted() throws Exception {
        ActivityController<AppActivity> controller = launch(launcherIntent());
        // The first visible-rect report has its origin at 0, 0. After pause and stop the timer
        // field must be null, so the periodic check stops along with the activity.
        awaitOutput("visibleRectChangedJNI(0, 0, ");
        controller.pause().stop();
        assertNull(ReflectionHelpers.getField(controller.get(), "_checkVisibleRectTimer"));
    }

    @Test
    public void hardwareEnterFiresImeActionOnceOrTypesNewline() throws Exception {
        AppActivity activity = launch();
        // Builds a single-line text box with a Done IME action, adds it to the engine layout and
        // focuses it, with listeners that record IME actions and the keys that reach the box.
        AxmolEditBox box = new AxmolEditBox(activity);
        box.setInputType(InputType.TYPE_CLASS_TEXT);
        box.setImeOptions(EditorInfo.IME_ACTION_DONE);
        List<Integer> actions = new ArrayList<>();
        box.setOnEditorActionListener((view, action, event) -> actions.add(action));
        List<Integer> keysReachingBox = new ArrayList<>();
        // add returns true, so this listener always returns false and never consumes a key. It
        // only records the key.
        box.setOnKeyListener((view, keyCode, event) -> keysReachingBox.add(keyCode) && false);
        engineLayout(activity).addView(box);
        shadowOf(Looper.getMainLooper()).idle();
        box.requestFocus();
        shadowOf(activity).setCurrentFocus(box);
        // For a single-line box, the activity consumes Enter down, its repeat and Enter up. The
        // Done action fires once and no Enter key reaches the box.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.dispatchKeyEvent(down));
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime(), 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertEquals(List.of(EditorInfo.IME_ACTION_DONE), actions);
        assertTrue(keysReachingBox.isEmpty());

        // Once the box is multi-line, the activity passes Enter down on to the box, so the box's
        // key listener sees it.
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        activity.dispatchKeyEvent(down);
        assertEquals(List.of(KeyEvent.KEYCODE_ENTER), keysReachingBox);
        // The box's own Enter handling reports IME_NULL; no IME action is fired for it.
        assertEquals(List.of(EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL), actions);
    }

    @Test
    public void postNotificationsIsAskedOnceAndTheAnswerLogged() throws Exception {
        AppActivity activity = launch();
        // The first check requests POST_NOTIFICATIONS with RC_PERMISSION. A second check must not
        // request again, so the last request stays the same object.
        ReflectionHelpers.callInstanceMethod(activity, "checkPostNotificationsPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AppActivity.RC_PERMISSION, request.requestCode);
        ReflectionHelpers.callInstanceMethod(activity, "checkPostNotificationsPermission");
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        String[] permissions = { Manifest.permission.POST_NOTIFICATIONS };
        // A denied result is logged as denied, while an empty grant array is logged as granted.
        activity.onRequestPermissionsResult(AppActivity.RC_PERMISSION, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(logged("AppActivity", "[android.permission.POST_NOTIFICATIONS] denied"));
        activity.onRequestPermissionsResult(AppActivity.RC_PERMISSION, permissions, new int[0]);
        assertTrue(logged("AppActivity", "[android.permission.POST_NOTIFICATIONS] granted"));
    }

    @Test
    public void regexHelpersFindAndMatch() {
        // The third argument switches on case-insensitive matching, so "race" is found in "Night
        // Race" only when it is true. regexMatches needs the whole string to match, and case
        // folding covers Ä. An invalid pattern such as "(" gives false. An underscore counts as
        // non-alphanumeric, but a space does not.
        assertTrue(AppActivity.regexContains("Night Race", "race", true));
        assertFalse(AppActivity.regexContains("Night Race", "race", false));
        assertFalse(AppActivity.regexMatches("Night Race", "race", true));
        assertTrue(AppActivity.regexMatches("ÄRGER", "ärger", true));
        assertFalse(AppActivity.regexContains("x", "(", false));
        assertTrue(AppActivity.stringContainsNonAlphaNumeric("a_b"));
        assertFalse(AppActivity.stringContainsNonAlphaNumeric("ab 1"));
    }

    @Test
    public void emojiIsFoundAnywhereInTheString() {
        // Emoji are found at the end of a string, as the whole string and between words, both for
        // a character outside the Basic Multilingual Plane and for ☀ inside it.
        assertTrue(AppActivity.stringContainsEmoji("race 😀"));
        assertTrue(AppActivity.stringContainsEmoji("🚀"));
        assertTrue(AppActivity.stringContainsEmoji("sun ☀ here"));
        assertFalse(AppActivity.stringContainsEmoji("race 1"));
    }

    @Test
    public void datesAreFormattedInTheGivenLocale() {
        // The timestamp is in seconds since the epoch, as the expected year shows. The locale is
        // given as a language tag such as en-US, and it decides both the language and the layout
        // of the text.
        assertEquals("Tuesday, November 14, 2023", AppActivity.dateToString(1_700_000_000, "en-US"));
        assertEquals("Dienstag", AppActivity.dayOfWeekToString(1_700_000_000, "de-DE"));
    }

    @Test
    public void checkPortOpenTellsOpenFromClosed() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. While the server holds it, checkPortOpen
        // returns an empty string. Once the socket is closed, the same port gives an error that
        // mentions "refused".
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
            assertEquals("", AppActivity.checkPortOpen("127.0.0.1", port, 2));
        }
        String error = AppActivity.checkPortOpen("127.0.0.1", port, 2);
        assertTrue(error, error.contains("refused"));
    }

    @Test
    public void deviceHelpersDescribeThisDevice() throws Exception {
        AppActivity activity = launch();
        String info = AppActivity.getDeviceInfo();
        // The device info string has five fields separated by "/" (limit -1 keeps empty fields)
        // and at most 63 characters. The Android ID is read back from secure settings, and the
        // version name and code come from the build.
        assertTrue(info.length() <= 63);
        assertEquals(5, info.split("/", -1).length);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0a");
        assertEquals("5f0a", AppActivity.getAndroidID());
        assertEquals("10.9.7", activity.getVersionName());
        assertEquals(1097, activity.getVersionCode());
    }

    @Test
    public void firebaseHelpersReachTheStandIns() throws Exception {
        AppActivity activity = launch();
        Bundle bundle = new Bundle();
        bundle.putString("track", "harbor");
        // Events and errors are checked through the lines logged under the FirebaseAnalytics and
        // FirebaseCrashlytics tags. An error string is recorded as a RuntimeException carrying
        // that message.
        activity.logFirebaseEvent("race_won", bundle);
        activity.crashlyticsLogError("lost sync");
        assertTrue(logged("FirebaseAnalytics", "logEvent race_won Bundle[{track=harbor}]"));
        assertTrue(logged("FirebaseCrashlytics", "recordException java.lang.RuntimeException: lost sync"));
    }

    /**
     * Appends each callback as "name:event" to a list shared between recorders. onActivityResult
     * returns consumes, so a consuming recorder keeps the result from later listeners.
     */
    private static final class Recorder implements AppActivity.Listener {
        final List<String> events;
        final String name;
        final boolean consumes;

        Recorder(List<String> events, String name, boolean consumes) {
            this.events = events;
            this.name = name;
            this.consumes = consumes;
        }

        public void onActivityStart(AppActivity activity) { events.add(name + ":start"); }
        public void onActivityResume(AppActivity activity) { events.add(name + ":resume"); }
        public void onActivityPause(AppActivity activity) { events.add(name + ":pause"); }
        public void onActivityStop(AppActivity activity) { events.add(name + ":stop"); }
        public void onActivityDestroy(AppActivity activity) { events.add(name + ":destroy"); }

        public boolean onActivityResult(AppActivity activity, int requestCode, int resultCode, Intent data) {
            events.add(name + ":result " + requestCode);
            return consumes;
        }
    }

    @Test
    public void listenersGetLifecycleInOrderAndResultsUntilConsumed() throws Exception {
        // Only create runs here, so the listeners are in place before start. Listener c is added
        // and then deleted, so it must never appear.
        ActivityController<AppActivity> controller = build(launcherIntent()).create();
        AppActivity activity = controller.get();
        List<String> events = new ArrayList<>();
        activity.addListener(new Recorder(events, "a", false));
        Recorder consumer = new Recorder(events, "b", true);
        activity.addListener(consumer);
        Recorder removed = new Recorder(events, "c", false);
        activity.addListener(removed);
        activity.deleteListener(removed);
        activity.addListener(new Recorder(events, "d", false));
        controller.start().resume();
        Intent request = new Intent(Intent.ACTION_PICK);
        // Result 7 reaches a and then b, which consumes it, so d never sees it. The lifecycle
        // calls reach a, b and d in the order they were added.
        activity.startActivityForResult(request, 7);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        controller.pause().stop();
        assertEquals(List.of("a:start", "b:start", "d:start", "a:resume", "b:resume", "d:resume",
                "a:result 7", "b:result 7", "a:pause", "b:pause", "d:pause", "a:stop", "b:stop", "d:stop"), events);
    }
}
