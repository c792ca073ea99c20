/*
 * Logs at verbose, warn or error priority through android.util.Log. Each line is tagged with the
 * simple name of the class that called Debug and prefixed with that caller's method name. Each
 * public method passes its text straight to log, which finds the caller on the stack.
 */
package com.qualadex.android;

import android.util.Log;

import java.util.Locale;

/**
 * Logging for the app, through android.util.Log. Each message is tagged with the calling class and
 * prefixed with the calling method.
 */
public final class Debug {

    private Debug() {
    }

    public static void v() {
        log(Log.VERBOSE, "");
    }

    public static void v(Object message) {
        log(Log.VERBOSE, String.valueOf(message));
    }

    public static void v(String format, Object... args) {
        log(Log.VERBOSE, format(format, args));
    }

    public static void w(Object message) {
        log(Log.WARN, String.valueOf(message));
    }

    public static void w(String format, Object... args) {
        log(Log.WARN, format(format, args));
    }

    public static void e(Object message) {
        log(Log.ERROR, message instanceof Throwable ? Log.getStackTraceString((Throwable) message) : String.valueOf(message));
    }

    /**
     * With no arguments the text is returned as is, so a stray % in it is not parsed as a format.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    private static void log(int priority, String message) {
        // Frame 0 is log and 1 is the public method, so 2 is its caller; another helper in between
        // would tag the wrong frame.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1);
        Log.println(priority, tag, caller.getMethodName() + "(): " + message);
    }
}
