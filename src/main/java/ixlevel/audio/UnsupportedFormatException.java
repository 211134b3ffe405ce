/*
 * Checked exception for an unsupported audio format, built from a message or a cause.
 */
package ixlevel.audio;

public class UnsupportedFormatException extends Exception {
    private static final long serialVersionUID = -2351902556670080664L;

    public UnsupportedFormatException(String msg) {
        super(msg);
    }

    public UnsupportedFormatException(Exception e) {
        super.initCause(e);
    }
}
