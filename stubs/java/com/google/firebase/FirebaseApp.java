/*
 * Stand-in for Firebase's core (not served): initializeApp keeps one default app for the
 * application context.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context _context;

    private FirebaseApp(Context context) {
        _context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null || sDefault._context != context.getApplicationContext()) {
            sDefault = new FirebaseApp(context.getApplicationContext());
        }
        return sDefault;
    }
}
