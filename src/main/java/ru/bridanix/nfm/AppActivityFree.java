/*
 * Concrete activity that initializes Firebase after the base setup and fetches the messaging token
 * into _deviceToken. It also supplies a Facebook helper through the createFacebook hook.
 */
package ru.bridanix.nfm;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

public final class AppActivityFree extends AppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirebaseApp.initializeApp(this);
		_firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		_deviceToken = "";
		// The token arrives asynchronously; until the callback runs, or if fetching fails,
		// getDeviceToken returns the empty string.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> _deviceToken = token);
	}

	@Override
	@Nullable
	protected FacebookBase createFacebook() {
		return new Facebook(this);
	}

}
