package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stay at a known location, from entry to exit in milliseconds. An entry of -1 is unknown.
 */
public class Visit implements Serializable {
    private static final String TAG = Visit.class.getSimpleName();

    /* work window: weekdays 07:00 to 19:00, local time */
    private static final int WORK_START_HOUR = 7;
    private static final int WORK_END_HOUR = 19;
    /* home window: every night 20:00 to 06:00, local time */
    private static final int HOME_START_HOUR = 20;
    private static final int HOME_END_HOUR = 6;
    private static final long MILLIS_PER_MINUTE = 60000L;

    public long enteredTS;
    public long exitedTS;

    public Visit(long enteredTS, long exitedTS) {
        this.enteredTS = enteredTS;
        this.exitedTS = exitedTS;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            if (enteredTS >= 0) {
                obj.put("enteredAt", LoopDate.dateToString(new Date(enteredTS)));
            }
            obj.put("exitedAt", LoopDate.dateToString(new Date(exitedTS)));
        } catch (JSONException ex) {
            Logger.log(TAG, 40, "Unable to convert Visit to JSONObject: " + ex.toString());
        }
        return obj;
    }

    public long minutesInWorkWindow() {
        return minutesInWindow(WORK_START_HOUR, WORK_END_HOUR, true);
    }

    public long minutesInHomeWindow() {
        return minutesInWindow(HOME_START_HOUR, HOME_END_HOUR, false);
    }

    /**
     * Minutes of this visit inside the daily window from startHour to endHour, which ends the next
     * day when endHour is not after startHour. With weekdaysOnly, windows starting on Saturday or
     * Sunday do not count.
     */
    private long minutesInWindow(int startHour, int endHour, boolean weekdaysOnly) {
        if (enteredTS < 0 || exitedTS <= enteredTS) {
            return 0;
        }

        // start a day early, so a window running past midnight into the entry day is counted
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(enteredTS);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -1);

        long millis = 0;
        while (day.getTimeInMillis() < exitedTS) {
            int weekDay = day.get(Calendar.DAY_OF_WEEK);
            if (!weekdaysOnly || (weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY)) {
                Calendar windowStart = (Calendar) day.clone();
                windowStart.set(Calendar.HOUR_OF_DAY, startHour);
                Calendar windowEnd = (Calendar) day.clone();
                if (endHour <= startHour) {
                    windowEnd.add(Calendar.DAY_OF_MONTH, 1);
                }
                windowEnd.set(Calendar.HOUR_OF_DAY, endHour);

                long from = Math.max(enteredTS, windowStart.getTimeInMillis());
                long to = Math.min(exitedTS, windowEnd.getTimeInMillis());
                if (to > from) {
                    millis += to - from;
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return millis / MILLIS_PER_MINUTE;
    }
}
