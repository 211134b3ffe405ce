/*
 * Turns raw values into short display strings: a bit set becomes a fixed-width string of 0s and
 * 1s, and byte counts become binary-unit text (1024 per step) with two decimals.
 */
package ixlevel.utils.string;

import android.content.Context;

import java.util.BitSet;

import ixlevel.utils.R;

public class TextFormatter {
    
    /**
     * Reads bits 0 to endLength-1 in order. Set bits past endLength are dropped, and unset ones
     * print as 0, so bits {0,2} with endLength 4 give "1010".
     */
    public static String formatBitSet(BitSet bs, int endLength) {
        StringBuilder sb = new StringBuilder(endLength);
        for (int i = 0; i < endLength; i++) {
            sb.append(bs.get(i) ? "1" : "0");
        }
        return sb.toString();
    }

    public static String formatBytes(Context ctx, long val) {
        // Negative counts mean unknown. Each bound is strict, so exactly 1024 prints as "1024B",
        // while 1536 prints "1.50K".
        if (val < 0) {
            return ctx.getString(R.string.unknown);
        } else if (val > (1024 * 1024 * 1024)) {
            return String.format("%.2fG", val * 1.0 / (1024 * 1024 * 1024));
        } else if (val > (1024 * 1024)) {
            return String.format("%.2fM", val * 1.0 / (1024 * 1024));
        } else if (val > 1024) {
            return String.format("%.2fK", val * 1.0 / (1024));
        } else {
            return String.format("%dB", val);
        }
    }

    public static String formatSize(long size) {
        StringBuilder sb = new StringBuilder();
        // Zero gets "0B" with no decimals. Any other value up to 1024, negatives included, prints
        // with two decimals, e.g. 512 gives "512.00B".
        if (0 == size) {
            sb.append("0B");
        } else {
            if (size > (1024 * 1024 * 1024)) {
                sb.append(String.format("%.2fGB", size * 1.0 / 1024 / 1024 / 1024));
            } else if (size > (1024 * 1024)) {
                sb.append(String.format("%.2fMB", size * 1.0 / 1024 / 1024));
            } else if (size > 1024) {
                sb.append(String.format("%.2fKB", size * 1.0 / 1024));
            } else {
                sb.append(String.format("%.2fB", size * 1.0));
            }
        }
        return sb.toString();
    }
}
