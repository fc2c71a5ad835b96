/*
 * Static conversions between nanoseconds, microseconds, milliseconds and seconds, built on
 * TimeUnit factors; the dividing versions truncate toward zero and the multiplying versions can
 * overflow a long silently.
 */
package app.ui2;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    public static long nanosToMicros(long nanos) {
        return nanos / TimeUnit.MICROSECONDS.toNanos(1);
    }

    public static long microsToMillis(long micro) {
        return micro / TimeUnit.MILLISECONDS.toMicros(1);
    }

    /**
     * The long quotient is cast to int, so quotients beyond Integer.MAX_VALUE, about 24.8 days
     * given in nanoseconds, wrap around.
     */
    public static int nanosToMillis(long time) {
        return (int) (time / TimeUnit.MILLISECONDS.toNanos(1));
    }

    public static long millisToMicros(long mills) {
        return mills * TimeUnit.MILLISECONDS.toMicros(1);
    }

    public static long microsToNanos(long micro) {
        return micro * TimeUnit.MICROSECONDS.toNanos(1);
    }

    public static long millisToNanos(long mills) {
        return mills * TimeUnit.MILLISECONDS.toNanos(1);
    }

    public static double nanosToSeconds(long nanos) {
        return nanos / (double) TimeUnit.SECONDS.toNanos(1);
    }

    public static double intMillisToSeconds(int millis) {
        return millis / (double) TimeUnit.SECONDS.toMillis(1);
    }

    public static double longMillisToSeconds(long millis) {
        return millis / (double) TimeUnit.SECONDS.toMillis(1);
    }

    /**
     * Integer division drops the remainder, so 1,999 gives 1.
     */
    public static int millisToSeconds(int millis) {
        return millis / 1000;
    }

    public static long secondsToMicros(double time) {
        return (long) (time * TimeUnit.SECONDS.toMicros(1));
    }

    public static long secondsToNanos(double time) {
        return (long) (time * TimeUnit.SECONDS.toNanos(1));
    }

    /**
     * Divides by the nanoseconds in one millisecond and prints two decimals with an English
     * locale, so 1,234,567 gives "1.23" with a dot whatever the device locale is.
     */
    public static String formatDuration(long nanos) {
        double nanosToSeconds = nanos / (double) TimeUnit.MILLISECONDS.toNanos(1);
        return String.format(Locale.ENGLISH, "%.2f", nanosToSeconds);
    }
}
