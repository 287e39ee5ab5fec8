/*
 * Hosts the game engine's GL view as an Android activity and connects it to native code and
 * platform services. Lifecycle callbacks record startup timing through StartupTrace and notify
 * registered Listener objects in list order. Between onStart and onStop, a timer reports changes
 * of the visible window area to native code. A white cover hides the GL surface until the window
 * first draws, and stays up until native code reports the first game frame through
 * onGameFirstFrame. Optional service helpers come from create hooks that return null here, and
 * their getters cache non-null results; static helpers give native code device, text, regex and
 * date utilities.
 */
package ru.bridanix.nfm;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dev.axmol.lib.AxmolActivity;
import dev.axmol.lib.AxmolEditBox;
import dev.axmol.lib.AxmolEngine;
import dev.axmol.lib.AxmolGLSurfaceView;
import dev.axmol.lib.SharedLoader;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fmod.FMOD;

/**
 * Abstract, so a concrete subclass supplies the create hooks it supports. As a preference
 * listener, it tells the backup service whenever the keychain preferences change.
 */
public abstract class AppActivity extends AxmolActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Name of the private preferences file used as the keychain; every keychain getter and setter
	 * below reads or writes this file.
	 */
	public static final String PREFS_KEYCHAIN = "prefsKeychain";
	protected FirebaseAnalytics _firebaseAnalytics;
	/**
	 * Empty here; a subclass fills it, and getDeviceToken returns whatever it holds at the moment
	 * of the call.
	 */
	protected String _deviceToken = "";

	private BackupManager _backupManager;
	private SharedPreferences _keychain;

	private AppHandler _handler;
	private View _startupCover;
	private final StartupTrace _startupTrace;
	/**
	 * The current and previous frames are reused on every timer tick rather than allocated. Both
	 * start as all zeros, so any non-empty first measurement counts as a change.
	 */
	private final Rect _visibleRect = new Rect();
	private final Rect _visibleRectOld = new Rect();
	private Timer _checkVisibleRectTimer;
	/**
	 * Listeners are notified in list order, and addListener keeps each one at most once.
	 */
	private final ArrayList<Listener> _listeners = new ArrayList<>();
	/**
	 * Request code for the notification permission prompt; onRequestPermissionsResult only looks
	 * at results for this code.
	 */
	static final int RC_PERMISSION = 10001;
	private static final String PREFS_KEY_ASKED_POST_NOTIFICATIONS = "apn";
	private static final String PREFS_KEY_ASKED_PLAY_GAMES_SIGN_IN = "pgsi";
	/**
	 * Built once per process by getDeviceInfo; the empty string means it has not been built yet.
	 */
	private static String _deviceInfo = "";
	private GooglePlayBase _googlePlay;
	private ReviewProviderBase _reviewProvider;
	private PlayGamesServiceBase _playGamesService;
	private FacebookBase _facebook;
	private BillingSystemBase _billingSystem;
	private TenjinProviderBase _tenjinProvider;
	private CASProviderBase _casProvider;
	private final static String TAG = AppActivity.class.getSimpleName();

	private native void handleDeepLinkJNI(String url);
	private static native int [] getGfxContextAttrsJNI();
	private native void onDestroyJNI();
	private native void visibleRectChangedJNI(int x, int y, int w, int h);
	private native void dialogButtonClickJNI();

	/**
	 * Each create hook returns null here. A subclass overrides the ones it supports, and the
	 * matching getter below caches the result.
	 */
	@Nullable
	protected BillingSystemBase createBillingSystem() { return null; }
	@Nullable
	protected CASProviderBase createCASProvider() { return null; }
	@Nullable
	protected FacebookBase createFacebook() { return null; }
	@Nullable
	protected GooglePlayBase createGooglePlay() { return null; }
	@Nullable
	protected PlayGamesServiceBase createPlayGamesService() { return null; }
	@Nullable
	protected ReviewProviderBase createReviewProvider() { return null; }
	@Nullable
	protected TenjinProviderBase createTenjinProvider(String apiKey) { return null; }
	
	static {
		// Runs when the class is first loaded, before any instance exists, so SharedLoader.load
		// precedes every native call made by an instance. The two timestamps bracket that load for
		// the startup trace.
		StartupTrace.sClassInitBegin = StartupTrace.now(); 
		SharedLoader.load();
		StartupTrace.sClassInitEnd = StartupTrace.now();
	}

	public AppActivity()
	{
		// The trace is created in the constructor so it already exists when onCreate starts
		// recording.
		_startupTrace = new StartupTrace(this);
	}

    /**
     * Returns an AppGLSurfaceView whose EGL config is picked from attributes that native code
     * supplies; AppEGLConfigChooser reads them in a fixed order.
     */
    public AxmolGLSurfaceView onCreateView() {
    	final AxmolGLSurfaceView glSurfaceView = new AppGLSurfaceView(this);
		// use custom ConfigChooser for gfxContextAttrs
		glSurfaceView.setEGLConfigChooser(new AppEGLConfigChooser(getGfxContextAttrsJNI()));

    	return glSurfaceView;
    }

	public static String getAndroidID() {
		// Relies on the static context from the engine base class, so it works only after an
		// activity has been set as that context.
		return Settings.Secure.getString(AppActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceInfo() {
    	// Built on the first call and reused afterwards. The joined string is cut to at most 63
    	// characters: a 70-character join keeps its first 63.
    	if (_deviceInfo.isEmpty()) {
			_deviceInfo = Build.DEVICE + "/" + Build.MODEL + "/" + Build.MANUFACTURER + "/" + Build.PRODUCT + "/" + Build.BRAND;
			if (_deviceInfo.length() > 63) {
				_deviceInfo = _deviceInfo.substring(0, 63);
			}
		}
		return _deviceInfo;
	}

	/**
	 * Falls back to the empty string if the package lookup fails.
	 */
	public String getVersionName() {
		try {
			String packageName = getPackageName();
			PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
			return info.versionName;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return "";
	}

	public int getVersionCode() {
		try {
			String packageName = getPackageName();
			PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
			// The compat call returns the long version code, and the int cast keeps only its low
			// 32 bits. The method returns 0 if the lookup fails.
			return (int)PackageInfoCompat.getLongVersionCode(info);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return 0;
	}

	public String getDeviceToken() {
		return _deviceToken;
	}

	public void addListener(Listener listener) {
    	// Removing first means a repeated add does not duplicate the listener; it moves it to the
    	// end of the notification order.
    	_listeners.remove(listener);
    	_listeners.add(listener);
	}

	public void deleteListener(Listener listener) {
    	_listeners.remove(listener);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Tells the trace whether this is a fresh start or a re-creation from saved state.
		_startupTrace.onCreateBegin(savedInstanceState != null);
		// load FMOD library
		long timestamp = StartupTrace.now();
		// The fmod library is loaded before super.onCreate. Its load time and the time spent in
		// onLoadNativeLibraries both go into addLibraryLoad.
		System.loadLibrary("fmod");
		_startupTrace.addLibraryLoad(StartupTrace.now() - timestamp);
        super.onCreate(savedInstanceState);
        AxmolGLSurfaceView glSurfaceView = getGLSurfaceView();
        // If there is no view, no startup cover is shown and context preservation is not set.
        if (glSurfaceView != null) {
			// Do not destroy GL Surface on Pause.
			glSurfaceView.setPreserveEGLContextOnPause(true);
        	showStartupCover();
		}
        // Initialize the FMOD system
		FMOD.init(this);
		// Clearing here drops any listener added before this point, so listeners must register
		// after super.onCreate has run.
		_listeners.clear();
		// _handler is created only here, so showDialog and callInMainThread must not run before
		// onCreate.
		_handler = new AppHandler(this);
	    _keychain = getSharedPreferences(PREFS_KEYCHAIN, Context.MODE_PRIVATE);
	    // Unregistering first leaves a single registration of this activity as the listener.
	    _keychain.unregisterOnSharedPreferenceChangeListener(this);
	    _keychain.registerOnSharedPreferenceChangeListener(this);
	    _backupManager = new BackupManager(getApplicationContext());
		// These getters create and cache their helpers now through the subclass hooks.
		// getPlayGamesService, getTenjinProvider and getCASProvider create theirs only on first
		// request.
		_googlePlay = getGooglePlay();
		_reviewProvider = getReviewProvider();
		_facebook = getFacebook();
		_billingSystem = getBillingSystem();
		// The launch intent goes to billing only on a fresh start, so a re-creation from saved
		// state does not forward the same intent again. Later intents arrive through onNewIntent.
		if (_billingSystem != null && savedInstanceState == null) {
			_billingSystem.onNewIntent(getIntent());
		}
		// Unlike billing, the deep link is forwarded on every onCreate, including re-creation from
		// saved state.
		handleDeepLink(getIntent());
	}

	@Override
	protected void onLoadNativeLibraries() {
		// Times the base class's native library loading and adds it to the same trace total as
		// fmod.
		long timestamp = StartupTrace.now();
		super.onLoadNativeLibraries();
		_startupTrace.addLibraryLoad(StartupTrace.now() - timestamp);
	}

	@Override
	protected void onStart() {
		_startupTrace.onStart();
		super.onStart();
		for(Listener listener: _listeners) {
			listener.onActivityStart(this);
		}
		// Visible-area polling runs only between onStart and onStop.
		startCheckVisibleRectTimer();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		_startupTrace.onRestart();
	}

    @Override
	protected void onResume()
	{
		super.onResume();
		_startupTrace.onResume();
		for(Listener listener: _listeners) {
			listener.onActivityResume(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for(Listener listener: _listeners) {
			listener.onActivityPause(this);
		}
	}

	@Override
	protected void onStop()
	{
		// The timer stops before super.onStop, so no new area checks are queued once the activity
		// stops.
		stopCheckVisibleRectTimer();
		super.onStop();
		for(Listener listener: _listeners) {
			listener.onActivityStop(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Billing is destroyed and dropped before listeners hear of destruction, and FMOD is
		// closed before the base teardown.
		stopCheckVisibleRectTimer();
		// request to unbind service from Google Play Billing System
		if (_billingSystem != null) {
			_billingSystem.destroy();
			_billingSystem = null;
		}
		for(Listener listener: _listeners) {
			listener.onActivityDestroy(this);
		}
		FMOD.close();
		super.onDestroy();
		// After the base teardown, the whole task is finished and the process exits, so nothing in
		// this process outlives the activity.
		finishAffinity();
		System.exit(0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent.
		setIntent(intent);
		if (_billingSystem != null) {
			_billingSystem.onNewIntent(intent);
		}
		handleDeepLink(intent);
	}

	protected void handleDeepLink(Intent intent) {
		// Only intents that carry a data URI reach native code; other intents are ignored.
		Uri uri = intent.getData();
		if (uri != null) {
			handleDeepLinkJNI(uri.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The first listener that returns true consumes the result, so neither later listeners nor
		// the base class see it.
		for(Listener listener: _listeners) {
			if (listener.onActivityResult(this, requestCode, resultCode, data)) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Results for RC_PERMISSION are only logged; other request codes are not looked at.
			case RC_PERMISSION: {
				boolean permissionGranted = grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED;
				Log.d(TAG, "onRequestPermissionsResult() -> " + Arrays.toString(permissions) + " " + (permissionGranted ? "granted" : "denied"));
				break;
			}
			default:
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
  		int keycode = event.getKeyCode();
   		final View view = getCurrentFocus();
  		// Only Enter keys that did not come from an editor action and that go to a focused
  		// AxmolEditBox are handled specially; every other key goes to the base class.
  		if ((keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_NUMPAD_ENTER) && (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) == 0 && view instanceof AxmolEditBox) {
  			final AxmolEditBox editText = (AxmolEditBox)view;
  			final int action = editText.getImeOptions() & EditorInfo.IME_MASK_ACTION;
  			// With <android:inputType>textMultiLine</..> enter is a newline
  			// Also, don't send any action code for IME_ACTION_NONE/IME_ACTION_UNSPECIFIED
   			if ((editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 || action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
   				return super.dispatchKeyEvent(event);
   			} else {
   				// The editor action fires once, on the first key-down. Repeats and the key-up are
   				// consumed by returning true, so the box never receives Enter as text.
   				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
   					editText.onEditorAction(action);
   				}
   				return true;
   			}
   		}
        return super.dispatchKeyEvent(event);
    }

	/**
	 * The asked flags live in the keychain preferences and default to false; nothing here ever
	 * clears them.
	 */
	public boolean isAskedPostNotication() {
		return getKeychainBool(PREFS_KEY_ASKED_POST_NOTIFICATIONS);
	}

	public void setAskedPostNotification() {
		setKeychainBool(PREFS_KEY_ASKED_POST_NOTIFICATIONS, true);
	}

	public boolean isAskedPlayGamesSignIn() {
		return getKeychainBool(PREFS_KEY_ASKED_PLAY_GAMES_SIGN_IN);
	}

	public void setAskedPlayGamesSignIn() {
		setKeychainBool(PREFS_KEY_ASKED_PLAY_GAMES_SIGN_IN, true);
	}

	/**
	 * On API 33 and newer, asks for the notification permission at most once; on older versions it
	 * does nothing. The check runs on the UI thread, and a granted permission skips the prompt.
	 * The asked flag is set right after the request, whatever the user answers.
	 */
	private void checkPostNotificationsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			runOnUiThread(() -> {
				Log.d(TAG, "checkPostNotificationPermission()");
				boolean permissionGranted = isAskedPostNotication() || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
				if (!permissionGranted) {
					String[] permissions = new String[] { Manifest.permission.POST_NOTIFICATIONS };
					ActivityCompat.requestPermissions(this, permissions, RC_PERMISSION);
					setAskedPostNotification();
				}
				});
		}
	}

	public String getKeychainValue(String key) {
    	// A missing key reads as the empty string.
    	return _keychain.getString(key, "");
    }

	public void setKeychainValue(String key, String value) {
		SharedPreferences.Editor editor = _keychain.edit();
		editor.putString(key, value);
		// apply writes asynchronously, and the registered change listener then notifies the backup
		// service.
		editor.apply();
    }

	public boolean getKeychainBool(String key) { return _keychain.getBoolean(key, false); }

	public void setKeychainBool(String key, boolean value) {
		SharedPreferences.Editor editor = _keychain.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change to any key marks the data as changed for the backup service.
		_backupManager.dataChanged();
	}

	/**
	 * Returns the empty string if a TCP connection succeeds within timeout seconds, which are
	 * converted to milliseconds (3 becomes 3000). Otherwise it returns the exception message,
	 * which can be null.
	 */
	public static String checkPortOpen(String ip, int port, int timeout) {
    	try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), timeout * 1000);
			socket.close();
			return "";
		}
		catch(ConnectException error) {
    		error.printStackTrace();
			return error.getMessage();
		}
		catch (Exception error) {
    		error.printStackTrace();
    		return error.getMessage();
		}
    }

	/**
	 * find succeeds on a match anywhere in the target, so "abc" with regex "b" gives true. An
	 * invalid pattern is logged and gives false. With ignoreCase, case folding covers Unicode, not
	 * only ASCII.
	 */
	public static boolean regexContains(String target, String regex, boolean ignoreCase) {
		int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		try {
			Pattern pattern = Pattern.compile(regex, flags);
			Matcher matcher = pattern.matcher(target);
			return matcher.find();
		}
		catch(Exception error) {
			error.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike regexContains, the whole target must match: "abc" with "b" gives false, while "abc"
	 * with "a.c" gives true.
	 */
	public static boolean regexMatches(String target, String regex, boolean ignoreCase) {
		int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		try {
			Pattern pattern = Pattern.compile(regex, flags);
			Matcher matcher = pattern.matcher(target);
			return matcher.matches();
		}
		catch(Exception error) {
			error.printStackTrace();
		}
		return false;
	}

	/**
	 * Letters and digits of any script pass, and so does the plain space; an empty string gives
	 * false. "ab 12" gives false and "a-b" gives true. Each UTF-16 unit is checked alone, so a
	 * character outside the Basic Multilingual Plane appears as two surrogates, which count as
	 * non-alphanumeric.
	 */
	public static boolean stringContainsNonAlphaNumeric(String str) {
		for (Character chr : str.toCharArray()) {
			if (!Character.isLetter(chr) && !Character.isDigit(chr) && !chr.equals(' ')) {
				return true;
			}
		}
		return false;
	}

	public static boolean stringContainsEmoji(String str) {
		// True if any code point falls in one of the listed ranges. The last two ranges use the
		// \x{...} form so that supplementary code points match whole rather than as surrogate
		// halves. The pattern is compiled again on every call.
		return Pattern.compile("[\u2190-\u21ff]|[\u2600-\u26ff]|[\u2700-\u27bf]|[\u3000-\u303f]|[\\x{1f300}-\\x{1f64F}]|[\\x{1f680}-\\x{1f6fF}]").matcher(str).find();
	}

	/**
	 * date is in seconds since the Unix epoch. It is widened to long before multiplying, so the
	 * millisecond value cannot overflow an int: 86400 becomes 86400000. The text uses the full
	 * date style of the locale for the language tag.
	 */
	public static String dateToString(int date, String languageTag) {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.forLanguageTag(languageTag));
		return dateFormat.format(new Date((long)date * 1000L));
	}

	public static String dayOfWeekToString(int date, String languageTag) {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.forLanguageTag(languageTag));
		FieldPosition pos = new FieldPosition(DateFormat.DAY_OF_WEEK_FIELD);
		// Formatting fills pos with the span of the weekday inside the full date text, so the
		// substring is only the localized weekday name.
		return dateFormat.format(new Date((long)date * 1000L), new StringBuffer(), pos).substring(pos.getBeginIndex(), pos.getEndIndex());
	}

	@Override
	public void showDialog(String title, String message) {
		// AppHandler shows the dialog when it handles the message, so this call only queues the
		// message and returns.
		Message msg = new Message();
	    msg.what = AppHandler.HANDLER_SHOW_DIALOG;
	    msg.obj = new AppHandler.DialogMessage(title, message);
	    _handler.sendMessage(msg);
	}
	
    public void dialogButtonClick() {
    	// Hands the click to native code on the GL thread rather than the calling thread.
    	AxmolEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
            	dialogButtonClickJNI();
            }
        });
    }
	
    /**
     * Lays a clickable white view over the whole frame layout, which keeps touches from reaching
     * the views beneath, and hides the GL surface. Once the window first draws, the surface
     * becomes visible again, still under the cover.
     */
    private void showStartupCover() {
    	AxmolGLSurfaceView glSurfaceView = getGLSurfaceView();
		_startupCover = new View(this);
		_startupCover.setBackgroundColor(Color.WHITE);
		_startupCover.setClickable(true);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mFrameLayout.addView(_startupCover, params);
		glSurfaceView.setVisibility(View.INVISIBLE);
		FirstDrawListener.register(getWindow().getDecorView(), this::onWindowFirstDrawn);
	}

	private void onWindowFirstDrawn() {
		_startupTrace.onWindowDrawn();
		AxmolGLSurfaceView glSurfaceView = getGLSurfaceView();
		if (glSurfaceView == null) return;
		glSurfaceView.setVisibility(View.VISIBLE);
		_startupTrace.onGLSurfaceShown();
	}

	/**
	 * The null check means only the first call removes the cover; after removal the GL surface
	 * takes focus.
	 */
	private void hideStartupCover() {
		if (_startupCover != null) {
			mFrameLayout.removeView(_startupCover);
			_startupCover = null;
			AxmolGLSurfaceView glSurfaceView = getGLSurfaceView();
			if (glSurfaceView != null) {
				glSurfaceView.requestFocus();
			}
		}
	}

	/**
	 * Receives the first-frame timings. It returns early when there is no current context, and the
	 * cast assumes that context is an AppActivity. Removing the cover and recording the timings
	 * are posted to the UI thread.
	 */
	public static void onGameFirstFrame(long firstFramePreflight, long firstFramePreDrawPost, long firstFrameDraw) {
		AppActivity activity = (AppActivity)AppActivity.getContext();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(() -> {
			activity.hideStartupCover();
			activity._startupTrace.onGameFirstFrame(firstFramePreflight, firstFramePreDrawPost, firstFrameDraw);
		});
	}

	private void startCheckVisibleRectTimer() {
		// At most one timer exists at a time. The first check runs after 1000 ms, then one runs
		// every 500 ms.
		if (_checkVisibleRectTimer == null) {
			_checkVisibleRectTimer = new Timer();
			_checkVisibleRectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					AppActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Ticks run on the timer's own thread and hop to the UI thread; this
							// check drops ticks already queued when stopCheckVisibleRectTimer ran.
							if (_checkVisibleRectTimer != null) {
								checkVisibleRect();
							}
						}
					});
				}
			}, 1000L, 500L);
		}
	}

	private void stopCheckVisibleRectTimer() {
		if (_checkVisibleRectTimer != null) {
			_checkVisibleRectTimer.cancel();
			_checkVisibleRectTimer.purge();
			// Clearing the field lets the next onStart create a fresh timer, since a cancelled
			// Timer cannot schedule again.
			_checkVisibleRectTimer = null;
		}
	}

	private void checkVisibleRect() {
		AxmolGLSurfaceView glSurfaceView = getGLSurfaceView();
		if (glSurfaceView != null) {
			// Native code is told only when the frame differs from the previous check. The four
			// values passed are the rectangle's left, top, right and bottom edges.
			_visibleRectOld.set(_visibleRect);
			glSurfaceView.getWindowVisibleDisplayFrame(_visibleRect);
			if (!_visibleRect.equals(_visibleRectOld)) {
				visibleRectChangedJNI(_visibleRect.left, _visibleRect.top, _visibleRect.right, _visibleRect.bottom);
			}
		}
	}

	/**
	 * Reads the text of the first clipboard item through callInMainThread and waits for the
	 * result. An empty clipboard, a non-text item or a failure gives the empty string.
	 */
	private String getClipboardText() {
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(AppActivity.CLIPBOARD_SERVICE);
				if (clipboard != null)
				{
					ClipData clip = clipboard.getPrimaryClip();
					if (clip != null && clip.getItemCount() > 0)
					{
						CharSequence text = clip.getItemAt(0).getText();
						if (text != null)
							return text.toString();
					}
				}
				return "";
			}
		};
		try {
			return callInMainThread(callable);
		}
		catch (ExecutionException e) {
			return "";
		}
		catch (InterruptedException e) {
			return "";
		}
	}

	private void setClipboardText(final String text) {
		// Posts the write to the UI thread, so the call returns before the clipboard changes; the
		// clip label is fixed.
		runOnUiThread(new Runnable() {
			@Override
            public void run() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(AppActivity.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setPrimaryClip(ClipData.newPlainText("NfmClipText", text));
				}
			}
		});
	}

	public void logFirebaseEvent(String name, Bundle bundle) {
		// Does nothing until a subclass sets _firebaseAnalytics.
		if (_firebaseAnalytics != null) {
			_firebaseAnalytics.logEvent(name, bundle);
		}
	}

	public void crashlyticsLogError(String message) {
		try {
			// Creating the exception here gives it a stack trace from this call site, and
			// Crashlytics records it as a non-fatal report with the message.
			throw new RuntimeException(message);
		} catch (Exception error) {
			FirebaseCrashlytics.getInstance().recordException(error);
		}
	}

	@Nullable
	public final BillingSystemBase getBillingSystem() {
    	// Only a non-null result is cached, so if the hook returns null it runs again on every
    	// later call. The getters below follow the same pattern.
    	if (_billingSystem == null) {
			_billingSystem = createBillingSystem();
		}
		return _billingSystem;
	}

	@Nullable
	public FacebookBase getFacebook() {
    	if (_facebook == null) {
    		_facebook = createFacebook();
		}
    	return _facebook;
	}

	@Nullable
	public GooglePlayBase getGooglePlay() {
    	if (_googlePlay == null) {
    		_googlePlay = createGooglePlay();
		}
    	return _googlePlay;
	}

	@Nullable
	public PlayGamesServiceBase getPlayGamesService() {
    	if (_playGamesService == null) {
    		_playGamesService = createPlayGamesService();
		}
    	return _playGamesService;
	}

	@Nullable
	public ReviewProviderBase getReviewProvider() {
    	if (_reviewProvider == null) {
    		_reviewProvider = createReviewProvider();
		}
    	return _reviewProvider;
	}

	@Nullable
	public TenjinProviderBase getTenjinProvider(String apiKey) {
    	// apiKey is used only by the call that first creates the provider; later keys are ignored
    	// while a provider is cached.
    	if (_tenjinProvider == null) {
    		_tenjinProvider = createTenjinProvider(apiKey);
		}
    	return _tenjinProvider;
	}

	@Nullable
	public CASProviderBase getCASProvider() {
    	if (_casProvider == null) {
			_casProvider = createCASProvider();
		}
    	return _casProvider;
	}

	private <T> T callInMainThread(Callable<T> c) throws ExecutionException, InterruptedException {
		// Posts the task to the handler's thread and blocks until it finishes. An exception thrown
		// inside the callable comes back as ExecutionException.
		FutureTask<T> task = new FutureTask<T>(c);
		_handler.post(task);
		return task.get();
	}

	/**
	 * Start, resume, pause and stop are reported after the base class has handled them. Destroy
	 * and activity results are reported before it, and a result can be consumed by returning true.
	 */
	public interface Listener {
		void onActivityResume(AppActivity activity);
		void onActivityPause(AppActivity activity);
		void onActivityStart(AppActivity activity);
		void onActivityStop(AppActivity activity);
		void onActivityDestroy(AppActivity activity);
		boolean onActivityResult(AppActivity activity, int requestCode, int resultCode, Intent data);
	}
}
