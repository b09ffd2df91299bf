/*
 * Writes log lines under one fixed tag, each prefixed with the calling thread's name in angle
 * brackets; debug output appears only when Config reports test mode, while error, warn and info
 * always log.
 */
package com.xiaomi.metok;

import android.util.Log;

public final class MetokLog {
    public static void debug(String str) {
        if (Config.isTestMode() ) {
            // For thread "main" and text "x", the logged message reads "< main > x".
            Log.d("Metok_Tag", (String.format("< %s > %s", Thread.currentThread().getName(), str)));
        }
    }

    public static void debugWithException(String str, Exception exception) {
        if (Config.isTestMode()) {
            Log.d("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), str), exception);
        }
    }

    public static void error(String str) {
        Log.e("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), str));
    }

    public static void warn(String str) {
        Log.w("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), str));
    }

    public static void info(String str) {
        Log.i("Metok_Tag", String.format("< %s > %s", Thread.currentThread().getName(), str));
    }
}
