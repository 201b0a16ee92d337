/*
 * Plain unit tests that need no SDK set-up: how Locale chooses a friendly name and writes itself
 * to JSON, and how Visit counts minutes inside the work and home windows.
 */
package ms.loop.loopsdk.profile;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/**
 * Place names, and the work and home windows that label known locations.
 */
public class PlaceTest {

    @Test
    public void friendlyNameIsMostSpecificNonEmpty() throws Exception {
        Locale locale = new Locale();
        // With no fields set the name is "unknown"; an empty neighbourhood is skipped in favour of
        // the locality.
        assertEquals("unknown", locale.getFriendlyName());
        locale.country = "US";
        locale.locality = "Seattle";
        locale.neighbourhood = "";
        assertEquals("Seattle", locale.getFriendlyName());
        locale.neighbourhood = "Fremont";
        assertEquals("Fremont", locale.getFriendlyName());

        JSONObject json = locale.toJSONObject();
        // Only the three fields given values are written, and the key is spelled "neighborhood".
        assertEquals(3, json.length());
        assertEquals("Fremont", json.getString("neighborhood"));
        assertEquals("US", json.getString("country"));
    }

    @Test
    public void visitMinutesCountOnlyInsideTheirWindows() {
        // Friday 2016-03-04 18:00 to Monday 08:00
        long friday = at(2016, Calendar.MARCH, 4, 18);
        Visit weekend = new Visit(friday, at(2016, Calendar.MARCH, 7, 8));
        // The expected work minutes are written as two separate hours, and the home minutes as
        // three ten-hour nights over the weekend span.
        assertEquals(60 + 60, weekend.minutesInWorkWindow());
        assertEquals(3 * 10 * 60, weekend.minutesInHomeWindow());

        // A negative start, or an end before the start, counts 0 minutes.
        assertEquals(0, new Visit(-1, friday).minutesInHomeWindow());
        assertEquals(0, new Visit(friday, friday - 1).minutesInWorkWindow());
    }

    /**
     * Clearing the calendar first zeroes the seconds and milliseconds, so the times are exact
     * whole hours in local time.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }
}
