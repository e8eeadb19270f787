/*
 * Formats times, dates and durations for display and compares calendar days. The time and date
 * formats come from the context, so they follow the device's locale and clock settings.
 */
package util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Compares year and day of year in the default zone, so 23:30 and 00:10 the next morning
        // count as different days.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // A null zone falls back to the default zone, as in formatDate.
        format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return format.format(date);
    }

    /** A null zone formats in the default time zone. */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return format.format(date);
    }

    /** m:ss below an hour, h:mm:ss from an hour on. */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        // Only whole seconds count: 3 725 999 ms gives 3725 s, so h 1, m 2, s 5, printed 1:02:05.
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }
}
