/*
 * Assertion hooks for conditions and threads, each with an empty body.
 */
package ixlevel.utils.assertion;

public class Assertion {

    public static void assertTrue(boolean condition) {
    }

    public static void assertNonMainThread() {
    }

    public static void assertMainThread() {
    }
}
