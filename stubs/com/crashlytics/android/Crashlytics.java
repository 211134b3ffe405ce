package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the crash reporting service, which can't be had here: start() reports nothing.
 */
public class Crashlytics {

    public static void start(Context context) {
    }
}
