/*
 * Rebuilds a fix from a location signal's payload, reading the keys Signal.addLocation writes
 * apart from altitude, and can turn it back into an android.location.Location. Every value is read
 * once in the constructor and never changes.
 */
package ms.loop.loopsdk.providers;

import android.location.Location;

import java.util.Date;

import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.LoopDate;

/**
 * The location carried by a location signal: a fix or a motion start or stop.
 */
public class LoopLocation {
    private final double latitude;
    private final double longitude;
    private final double accuracy;
    private final long time;

    public LoopLocation(Signal signal) {
        // A missing or non-numeric key gives NaN here, so a payload without coordinates yields NaN
        // values rather than an exception.
        latitude = signal.safeGetDouble("latDegrees");
        longitude = signal.safeGetDouble("longDegrees");
        accuracy = signal.safeGetDouble("accuracyMeters");
        Date fixCreatedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        // When fixCreatedAt is absent or not in LoopDate's millisecond UTC form, the time falls
        // back to the signal's createdAt.
        time = fixCreatedAt != null ? fixCreatedAt.getTime() : signal.getCreatedAt().getTime();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Milliseconds of the fix's time.
     */
    public long getTime() {
        return time;
    }

    public Location getLocation() {
        Location location = new Location("loop");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Narrowed to float, as Location stores accuracy; NaN stays NaN.
        location.setAccuracy((float) accuracy);
        location.setTime(time);
        return location;
    }
}
