/*
 * Formats millisecond or second counts as clock-style durations, and formats wall-clock times for
 * display and file names. The duration methods split the count by integer division into hours,
 * minutes and seconds, with no cap at 24 hours.
 */
package ixlevel.utils.datetime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {
    private static final String DATE_TIME_FORMAT_ONE = "yyMMdd_HHmmss";

    public static String getTimeDurationWithMillis(long mills) {
        // For example, 3,723,045 ms gives 45 ms and 3,723 s, which becomes 1 h, 2 min and 3 s,
        // printed as "01:02:03  45".
        int milliseconds = (int) (mills % 1000);
        int seconds = (int) (mills / 1000);
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        // %3d pads milliseconds with spaces rather than zeros, unlike the %03d in
        // formatMSTimeToHHMMSSMS.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d %3d", hours, minutes, seconds, milliseconds);
    }

    public static String getTimeDuration(long mills) {
        int seconds = (int) (mills / 1000);
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String formatTimeToHHMMSS(int timeInSeconds) {
        int hours = timeInSeconds / 3600;
        timeInSeconds = timeInSeconds % 3600;
        int minutes = timeInSeconds / 60;
        timeInSeconds = timeInSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, timeInSeconds);
    }

    public static String formatMSTimeToHHMMSSMS(long timeMS) {
        int ms = (int) (timeMS % 1000);
        int timeInSeconds = (int) (timeMS / 1000);
        int hours = timeInSeconds / 3600;
        timeInSeconds = timeInSeconds % 3600;
        int minutes = timeInSeconds / 60;
        timeInSeconds = timeInSeconds % 60;
        // For example, 61,005 ms gives 61 s and 5 ms, printed as "00:01:01:005".
        return String.format("%02d:%02d:%02d:%03d", hours, minutes, timeInSeconds, ms);
    }

    public static String getCurrentTimeStringForFileName() {
        Calendar c = Calendar.getInstance();
        // The pattern gives a two-digit year, month and day, an underscore, then 24-hour time: 13
        // characters with one-second precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT_ONE, Locale.getDefault());
        return dateFormat.format(c.getTime());
    }

    public static String getDateTime(long milliSecond) {
        // Uses the default locale's medium date and time styles, shown in the default time zone.
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSecond);
        return formatter.format(calendar.getTime());
    }
}
