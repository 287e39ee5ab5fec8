/*
 * Login activity that keeps the SDK's login flow going when launching an external activity fails.
 * If ActivityNotFoundException is thrown while the login fragment is current, it sends itself a
 * successful result marked with NO_ACTIVITY_EXCEPTION in place of crashing. In any other state the
 * exception is rethrown.
 */
package ru.bridanix.nfm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CustomTabMainActivity;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginFragment;

public class FacebookLoginActivity extends FacebookActivity {
    public FacebookLoginActivity() {
        super();
    }
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (ActivityNotFoundException e) {
            if (this.getCurrentFragment() instanceof LoginFragment) {
                Log.w("Facebook", "Login activity not found, trying next login method", e);
                Intent resultIntent =
                    new Intent().putExtra(CustomTabMainActivity.NO_ACTIVITY_EXCEPTION, true);
                // The result is posted to the main looper instead of being sent at once, so it is
                // delivered after startActivityForResult has returned. The same requestCode is
                // reused so the pending result callback matches it.
                new Handler(Looper.getMainLooper())
                    .post(
                        () -> {
                            getActivityResultRegistry()
                                .dispatchResult(requestCode, RESULT_OK, resultIntent);
                        });
            } else {
                throw e;
            }
        }
    }
}
