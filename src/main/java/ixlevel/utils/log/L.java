/*
 * Wraps android.util.Log with debug, error and info overloads. Each takes its tag from a fixed
 * default, a class's canonical name, or an object's runtime class. The debug overload without a
 * tag has an empty body, so its text is never logged.
 */
package ixlevel.utils.log;

import android.util.Log;

public class L {
    private static final String DEFAULT_TAG = "adv-recorder";

    public static void d(String logText) {
    }

    /**
     * getCanonicalName returns null for anonymous and local classes, so the tag is then null.
     */
    public static void d(Class clazz, String logText) {
        Log.d(clazz.getCanonicalName(), logText);
    }

    /**
     * The runtime class, not the declared type, names the tag, and a null object throws
     * NullPointerException.
     */
    public static void d(Object object, String logText) {
        Log.d(object.getClass().getCanonicalName(), logText);
    }

    public static void e(String logText) {
        Log.e(DEFAULT_TAG, logText);
    }

    public static void e(Class clazz, String logText) {
        Log.e(clazz.getCanonicalName(), logText);
    }

    public static void e(Object object, String logText) {
        Log.e(object.getClass().getCanonicalName(), logText);
    }

    public static void i(String logText) {
        Log.i(DEFAULT_TAG, logText);
    }

    public static void i(Class clazz, String logText) {
        Log.i(clazz.getCanonicalName(), logText);
    }

    public static void i(Object object, String logText) {
        Log.i(object.getClass().getCanonicalName(), logText);
    }
}
