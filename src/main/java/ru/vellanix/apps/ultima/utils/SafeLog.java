/*
 * Logs a throwable and its stack trace as a warning under one fixed tag.
 */
package ru.vellanix.apps.ultima.utils;

import android.util.Log;

public final class SafeLog {

    private static final String TAG = "Ultima";

    public static void log(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
