/*
 * Measures an activity's cold start, from process start through native library loading, the
 * lifecycle callbacks, first window draw, GL surface display and the game's first frame, then
 * reports it once. The hosting activity calls the on* hooks, and each hook keeps only its first
 * timestamp. On API 35+, onCreateBegin registers a one-shot ApplicationStartInfo listener, and
 * trySend holds the report until both the first game frame and that info (or a 10 s timeout) have
 * arrived. Params turns the values into a log line, a Crashlytics breadcrumb and a Firebase event.
 * onRestart reports later hot and warm starts separately, once per launch timestamp.
 */
package ru.bridanix.nfm;

import android.app.ActivityManager;
import android.app.ApplicationStartInfo;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;
import java.util.function.Consumer;

// Collects app startup timings and reports them to the log, Crashlytics and Firebase.
final class StartupTrace
{
    private static final String TAG = "StartupTrace";
    private static final String EVENT_STARTUP = "app_startup";
    private static final String EVENT_HOT_START = "app_hot_start";
    /**
     * How long onGameFirstFrame waits for ApplicationStartInfo before sending without it; info
     * arriving later is dropped because _sent is already set.
     */
    private static final long START_INFO_WAIT_MS = 10000L;

    // A longer gap between process start and onCreate is not treated as a cold start.
    private static final long COLD_PROCESS_MAX_MS = 15000L;

    // Timestamps of class initialization inside the process.
    static long sClassInitBegin;
    /**
     * These stay 0 until set, and while either is 0, diff makes clinit_ms -1.
     */
    static long sClassInitEnd;

    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread, like the
     * completion listener that uses the main executor.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final AppActivity _activity;
    /**
     * Read on the same uptime clock as now(), so it can be subtracted directly from the lifecycle
     * timestamps.
     */
    private final long _processStart = android.os.Process.getStartUptimeMillis();

    /**
     * Only filled on API 33+; estimateColdTtid prefers it over _processStart, so TTID is measured
     * from when the start was requested.
     */
    private long _processStartRequested; // 0 if not reported

    private long _createBegin;
    /**
     * A running sum of durations rather than a timestamp, so it is reported as is and never passed
     * through diff.
     */
    private long _libsTime;

    private long _createEnd;
    private long _resume;

    private long _windowDrawn;
    private long _glShown;
    private long _launchBegin;
    private long _launchEnd;
    private long _gameFirstFrame;

    private boolean _restoredState;
    /**
     * trySend is reached from onGameFirstFrame, the listener and the timeout; this flag makes sure
     * only one of them sends.
     */
    private boolean _sent;

    private StartInfo _startInfo;
    /**
     * True from listener registration until delivery or timeout. If registration throws inside
     * Api35, no delivery ever comes, and only the timeout clears it.
     */
    private boolean _startInfoPending;

    /**
     * launchNanos of the last reported hot or warm start, so a repeated delivery of the same
     * launch is ignored.
     */
    private long _lastHotStartLaunch;

    StartupTrace(AppActivity activity)
    {
        _activity = activity;
    }

    static long now()
    {
        // Uptime excludes deep sleep; every timestamp here, including those passed to
        // onGameFirstFrame, is subtracted from the others, so all of them need this clock.
        return SystemClock.uptimeMillis();
    }

    void onCreateBegin(boolean restoredState)
    {
        _createBegin = now();
        _restoredState = restoredState;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            _processStartRequested = Api33.getStartRequestedUptimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            _startInfoPending = true;
            // The listener fires at most once. If it arrives before the first game frame, trySend
            // returns early and the stored info waits for onGameFirstFrame.
            Api35.addCompletionListener(_activity, si ->
            {
                _startInfoPending = false;
                _startInfo = si;
                trySend();
            });
        }
    }

    // Accumulates the time spent loading native libraries.
    void addLibraryLoad(long durationMs)
    {
        _libsTime += durationMs;
    }

    void onStart()
    {
        // Only the first onStart counts, so a later restart does not move create_ms.
        if (_createEnd == 0)
            _createEnd = now();
    }

    void onResume()
    {
        if (_resume == 0)
            _resume = now();
    }

    void onWindowDrawn()
    {
        if (_windowDrawn == 0)
            _windowDrawn = now();
    }

    void onGLSurfaceShown()
    {
        if (_glShown == 0)
            _glShown = now();
    }

    // Records the game launch timings and the first game frame; only the first call counts.
    void onGameFirstFrame(long launchBegin, long launchEnd, long firstFrame)
    {
        // A zero firstFrame is stored as "not seen", so a later call can still record its values.
        if (_gameFirstFrame != 0)
            return;
        _launchBegin = launchBegin;
        _launchEnd = launchEnd;
        _gameFirstFrame = firstFrame;

        // Send with Android's own number (ApplicationStartInfo) if it arrives in
        // time.
        if (_startInfoPending)
            _handler.postDelayed(() ->
            {
                _startInfoPending = false;
                trySend();
            }, START_INFO_WAIT_MS);
        trySend();
    }

    // See onHotStartInfo.
    void onRestart()
    {
        // Each restart registers a new one-shot listener; onHotStartInfo drops cold starts and
        // repeated launches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            Api35.addCompletionListener(_activity, this::onHotStartInfo);
    }

    private void trySend()
    {
        // Sends only once, only after the first game frame, and only when the info is not still
        // pending.
        if (_sent || _gameFirstFrame == 0 || _startInfoPending)
            return;
        _sent = true;

        // Without ApplicationStartInfo, an empty StartInfo supplies ttidMillis -1, which falls
        // back to the estimate, and empty type and reason strings.
        StartInfo si = _startInfo != null ? _startInfo : new StartInfo();
        Params p = new Params();

        p.put("proc_ms", diff(_processStart, _createBegin));
        p.put("clinit_ms", diff(sClassInitBegin, sClassInitEnd));
        p.put("libs_ms", _libsTime);
        p.put("create_ms", diff(_createBegin, _createEnd));
        p.put("resume_ms", diff(_createBegin, _resume));
        p.put("draw_ms", diff(_createBegin, _windowDrawn));
        // Runs from the GL surface being shown to the game launch starting; -1 if either was never
        // recorded.
        p.put("gl_init_ms", diff(_glShown, _launchBegin));
        p.put("launch_ms", diff(_launchBegin, _launchEnd));
        p.put("game_ms", diff(_createBegin, _gameFirstFrame));

        // TTID from Android itself on API 35+, otherwise an estimate (for a cold
        // process only).
        p.put("ttid_ms", si.ttidMillis >= 0 ? si.ttidMillis : estimateColdTtid());

        p.put("ram_mb", getTotalRamMb());

        p.put("restored", _restoredState ? 1 : 0);
        p.put("start_type", si.type);
        p.put("start_reason", si.reason);
        p.put("proc_reason", si.processReason);

        p.send(TAG, EVENT_STARTUP);
    }

    // Estimated time to initial display when ApplicationStartInfo is not
    // available; -1 unless the process was started for this launch.
    private long estimateColdTtid()
    {
        if (_windowDrawn == 0)
            return -1;
        // Example: the process started at 1000 ms and onCreate began at 17000 ms, giving 16000,
        // which is above 15000, so no estimate is made.
        long launchElapsed = _createBegin - _processStart;
        if (launchElapsed > COLD_PROCESS_MAX_MS)
            return -1;

        long processStart = _processStartRequested > 0 ? _processStartRequested : _processStart;
        // Example: start requested at 900 ms and window drawn at 2400 ms gives 1500 ms.
        return _windowDrawn - processStart;
    }

    // Reports hot and warm starts, each launch once.
    private void onHotStartInfo(StartInfo si)
    {
        // Cold and "unset" types are skipped; cold starts are already covered by the startup
        // event.
        if (!si.type.equals("hot") && !si.type.equals("warm"))
            return;
        // A launchNanos of 0 means the record had no launch timestamp.
        if (si.launchNanos == 0 || si.launchNanos == _lastHotStartLaunch)
            return; // already reported
        _lastHotStartLaunch = si.launchNanos;

        Params p = new Params();
        p.put("ttid_ms", si.ttidMillis);
        p.put("ram_mb", getTotalRamMb());
        p.put("start_type", si.type);
        p.put("start_reason", si.reason);
        p.send(TAG + " hot", EVENT_HOT_START);
    }

    private long getTotalRamMb()
    {
        try
        {
            ActivityManager am = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Total device RAM in MiB, by integer division; any exception, such as a null service,
            // yields -1.
            return mi.totalMem / (1024 * 1024);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    private static long diff(long from, long to)
    {
        // A 0 means "never recorded", so the result is -1. Example: diff(0, 500) = -1 and
        // diff(100, 350) = 250. An end before the start gives a negative value.
        if (from <= 0 || to <= 0)
            return -1;
        return to - from;
    }

    interface StartInfoListener
    {
        void onStartInfo(StartInfo info);
    }

    // Normalized ApplicationStartInfo (API 35+).
    static final class StartInfo
    {
        String type = "";
        String reason = "";
        // Reason the app process itself was started.
        String processReason = "";
        // -1 when unknown.
        long ttidMillis = -1;
        // Launch timestamp: distinguishes a new hot start from a re-delivery of
        // the same one.
        long launchNanos;
    }

    private final class Params
    {
        /**
         * Every put writes the same name and value to both the Firebase bundle and the text line.
         */
        private final Bundle _bundle = new Bundle();
        private final StringBuilder _line = new StringBuilder();

        void put(String name, long value)
        {
            _bundle.putLong(name, value);
            append(name, Long.toString(value));
        }

        void put(String name, String value)
        {
            _bundle.putString(name, value);
            append(name, value);
        }

        private void append(String name, String value)
        {
            // The leading space yields "StartupTrace: proc_ms=12 clinit_ms=3 …" once send adds the
            // prefix.
            _line.append(' ').append(name).append('=').append(value);
        }

        void send(String prefix, String firebaseEvent)
        {
            String line = prefix + ":" + _line;
            Log.i(TAG, line);
            // The breadcrumb goes to the Crashlytics report; the event goes to
            // Firebase.
            FirebaseCrashlytics.getInstance().log(line);
            _activity.logFirebaseEvent(firebaseEvent, _bundle);
        }
    }

    // Calls that need API 35.
    private static final class Api35
    {
        static void addCompletionListener(Context context, StartInfoListener listener)
        {
            try
            {
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                Consumer<ApplicationStartInfo> onComplete = new Consumer<ApplicationStartInfo>()
                {
                    @Override
                    public void accept(ApplicationStartInfo info)
                    {
                        try
                        {
                            // The listener unregisters itself on its first call, so each
                            // registration delivers at most once.
                            am.removeApplicationStartInfoCompletionListener(this);
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG, "removeApplicationStartInfoCompletionListener() failed", e);
                        }
                        listener.onStartInfo(convert(context, info));
                    }
                };
                // The main executor delivers the callback on the main thread, where StartupTrace's
                // fields are also updated.
                am.addApplicationStartInfoCompletionListener(context.getMainExecutor(), onComplete);
            }
            catch (Exception e)
            {
                // On failure, the listener is never called.
                Log.w(TAG, "addApplicationStartInfoCompletionListener() failed", e);
            }
        }

        private static StartInfo convert(Context context, ApplicationStartInfo info)
        {
            StartInfo si = new StartInfo();
            si.type = startTypeName(info.getStartType());
            si.reason = reasonName(info.getReason());
            si.processReason = getProcessStartReason(context, info);

            Map<Integer, Long> t = info.getStartupTimestamps();
            Long launched = t.get(ApplicationStartInfo.START_TIMESTAMP_LAUNCH);
            Long firstFrame = t.get(ApplicationStartInfo.START_TIMESTAMP_FIRST_FRAME);

            // Timestamps are in nanoseconds. Example: launch 1_000_000_000 and first frame
            // 2_350_000_000 give a ttidMillis of 1350.
            si.launchNanos = launched != null ? launched : 0;
            // If either timestamp is missing or the frame precedes the launch, ttidMillis stays
            // -1.
            if (launched != null && firstFrame != null && firstFrame >= launched)
                si.ttidMillis = (firstFrame - launched) / 1_000_000;
            return si;
        }

        // Start reason of the process with the same pid, from the historical
        // start records.
        private static String getProcessStartReason(Context context, ApplicationStartInfo info)
        {
            try
            {
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                // The earliest record with the same pid wins.
                java.util.List<ApplicationStartInfo> infos = am.getHistoricalProcessStartReasons(10);
                ApplicationStartInfo best = null;
                long bestTime = Long.MAX_VALUE;
                // Only the up to 10 records that the call above returns are scanned.
                for (ApplicationStartInfo h : infos)
                {
                    if (h.getPid() != info.getPid())
                        continue;
                    Long ts = h.getStartupTimestamps().get(ApplicationStartInfo.START_TIMESTAMP_LAUNCH);
                    // A record with no launch timestamp sorts last, but it is still chosen if it
                    // is the only one with this pid.
                    long time = ts != null ? ts : Long.MAX_VALUE;
                    if (best == null || time < bestTime)
                    {
                        best = h;
                        bestTime = time;
                    }
                }
                // Empty when no record shares the pid, or when the lookup throws.
                return best != null ? reasonName(best.getReason()) : "";
            }
            catch (Exception e)
            {
                return "";
            }
        }

        private static String startTypeName(int type)
        {
            switch (type)
            {
                case ApplicationStartInfo.START_TYPE_COLD:
                    return "cold";
                case ApplicationStartInfo.START_TYPE_WARM:
                    return "warm";
                case ApplicationStartInfo.START_TYPE_HOT:
                    return "hot";
                default:
                    // "hot" and "warm" are the values onHotStartInfo accepts.
                    return "unset";
            }
        }

        private static String reasonName(int reason)
        {
            switch (reason)
            {
                case ApplicationStartInfo.START_REASON_ALARM: return "alarm";
                case ApplicationStartInfo.START_REASON_BACKUP: return "backup";
                case ApplicationStartInfo.START_REASON_BOOT_COMPLETE: return "boot";
                case ApplicationStartInfo.START_REASON_BROADCAST: return "broadcast";
                case ApplicationStartInfo.START_REASON_CONTENT_PROVIDER: return "provider";
                case ApplicationStartInfo.START_REASON_JOB: return "job";
                case ApplicationStartInfo.START_REASON_LAUNCHER: return "launcher";
                case ApplicationStartInfo.START_REASON_LAUNCHER_RECENTS: return "recents";
                case ApplicationStartInfo.START_REASON_OTHER: return "other";
                case ApplicationStartInfo.START_REASON_PUSH: return "push";
                case ApplicationStartInfo.START_REASON_SERVICE: return "service";
                case ApplicationStartInfo.START_REASON_START_ACTIVITY: return "activity";
                // An unknown reason is reported as its number; Locale.ROOT keeps the digits ASCII.
                default: return String.format(java.util.Locale.ROOT, "%d", reason);
            }
        }
    }

    // android.os.Process.getStartRequestedUptimeMillis() (API 33+): uptime at
    // which the process start was requested.
    private static final class Api33
    {
        static long getStartRequestedUptimeMillis()
        {
            // Callers check for API 33 first, since older platforms lack this method.
            return android.os.Process.getStartRequestedUptimeMillis();
        }
    }
}
