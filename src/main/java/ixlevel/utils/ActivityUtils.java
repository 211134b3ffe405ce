/*
 * A single static strict-mode hook whose method body is empty.
 */
package ixlevel.utils;

public class ActivityUtils {

    public static void maybeTurnOnStrictMode() {
    }
}
