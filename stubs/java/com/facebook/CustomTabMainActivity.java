/*
 * Stand-in for the Facebook Android SDK's CustomTabMainActivity (a sign-in service, not rebuilt
 * here): the extra that marks a result given because no app could open the sign-in page.
 */
package com.facebook;

public class CustomTabMainActivity {
    public static final String NO_ACTIVITY_EXCEPTION = "CustomTabMainActivity.no_activity_exception";
}
