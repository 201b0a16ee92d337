package ms.loop.loopsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as ISO 8601 text in UTC with milliseconds, e.g. 2016-03-01T17:05:09.123Z.
 */
public class LoopDate {
    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static Date parseDateFrom8601(String date) {
        if (date == null) {
            return null;
        }
        try {
            return getFormat().parse(date);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static String dateToString(Date date) {
        return date == null ? null : getFormat().format(date);
    }

    /* SimpleDateFormat is not thread safe, so each call gets its own */
    private static SimpleDateFormat getFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
