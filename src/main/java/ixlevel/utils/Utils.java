package ixlevel.utils;

import android.os.Build;

public class Utils {

    /**
     * The API level of the running device.
     */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Compares two longs without the overflow of a - b: -1, 0 or 1 as a is below, equal to or
     * above b.
     */
    public static int signum(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
