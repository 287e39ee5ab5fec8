/*
 * Stand-in for the Facebook Android SDK's FacebookActivity (a sign-in service, not rebuilt here):
 * the activity that runs a login. For a login request it shows a LoginFragment; it hands the
 * results of the activities that the fragment starts to its own result registry, where
 * androidx.activity's registry would bring the androidx resource tree.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

public class FacebookActivity extends Activity {
    private final ActivityResultRegistry _activityResultRegistry = new ActivityResultRegistry();
    private Object _currentFragment;

    /** Results by request code; dispatchResult hands one to the callback registered for it. */
    public static class ActivityResultRegistry extends CallbackManager.Impl {
        public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
            return onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginClient.Request request = LoginClient.Request.fromIntent(getIntent());
        if (request != null) {
            _currentFragment = new LoginFragment(this, request);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_currentFragment instanceof LoginFragment) {
            ((LoginFragment) _currentFragment).onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        _activityResultRegistry.dispatchResult(requestCode, resultCode, data);
    }

    /** The LoginFragment for a login request; null when the intent holds none. */
    public Object getCurrentFragment() {
        return _currentFragment;
    }

    public ActivityResultRegistry getActivityResultRegistry() {
        return _activityResultRegistry;
    }
}
