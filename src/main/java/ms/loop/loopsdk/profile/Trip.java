/*
 * Builds a trip from location signals and keeps its path, start and end times, distance and
 * transport mode in one database row. addStart opens the trip with a first point and equal start
 * and end times. addWaypoint and addEnd append only fixes accurate to
 * WAYPOINT_ACCURACY_METERS_CUTOFF, move endedAt forward and recompute the distance. isRecent tells
 * whether a new signal still belongs to this trip, and isValid checks distance and average speed.
 * generateCreateSignal turns the stored state into a /trip/update signal. addStart should come
 * first: until it runs, startedAt is null and getDurationMinutes returns 0.
 */
package ms.loop.loopsdk.profile;

import android.location.Location;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import ms.loop.loopsdk.processors.TripProcessor;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A movement from one place to another: its path, times, distance and transport mode.
 */
@DatabaseTable
public class Trip extends Item {
    private static final String TAG = Trip.class.getSimpleName();
    /**
     * With the namespace and method below, this gives listeners the signature
     * /loop/inference|/trip/update|device.processor.
     */
    public static final String CREATE_SIGNAL_NAME = "/trip/update";
    public static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
    public static final String CREATE_SIGNAL_METHOD = "device.processor";
    /* a signal later than this after endedAt starts a new trip */
    private static final double TRIP_SEPARATION_MINUTES = 10.0;
    /* signals less accurate than this are not added to the path */
    private static final double WAYPOINT_ACCURACY_METERS_CUTOFF = 200.0;
    /**
     * Kept as a double so dividing milliseconds yields fractions: 90000 ms is 1.5 minutes, not 1.
     */
    private static final double MILLIS_PER_MINUTE = 60000.0;
    private static final double METERS_PER_KILOMETER = 1000.0;

    @DatabaseField
    public Date startedAt;

    @DatabaseField
    public Date endedAt;

    /**
     * The whole Path is serialized into one column, so a new Trip starts with an empty path.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Path path = new Path();

    @DatabaseField
    public String transportMode;

    @DatabaseField
    public double distanceTraveledInKilometers;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the table.
     */
    public Trip() {
        itemClass = Trip.class;
    }

    public Trip(JSONObject trip) {
        super(trip);
        itemClass = Trip.class;
    }

    /**
     * The first point is added without the accuracy check used for waypoints and ends.
     */
    public void addStart(Signal signal) {
        startedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        // Start and end are the same, so the duration stays 0 until another point is accepted.
        endedAt = startedAt;
        path.points.add(new GeospatialPoint(signal));
        update();
    }

    /**
     * A waypoint also gives the trip its transport mode.
     */
    public void addWaypoint(Signal signal) {
        if (isGoodWaypoint(signal)) {
            // Each accepted waypoint overwrites the mode, so the latest one wins.
            transportMode = signal.safeGetString("activityType");
            addPoint(signal);
        }
    }

    /**
     * The end point keeps the transport mode of the waypoints: a stop is no way of travelling.
     */
    public void addEnd(Signal signal) {
        if (isGoodEnd(signal)) {
            addPoint(signal);
        }
    }

    private void addPoint(Signal signal) {
        path.points.add(new GeospatialPoint(signal));
        // The end time follows the most recently accepted point, whatever its order in time.
        endedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        // Recomputed over the whole path on each point, so the cost grows with path length.
        distanceTraveledInKilometers = getRouteDistanceInKilometers();
        update();
    }

    protected boolean isGoodWaypoint(Signal signal) {
        return isAccurate(signal);
    }

    protected boolean isGoodEnd(Signal signal) {
        return isAccurate(signal);
    }

    private boolean isAccurate(Signal signal) {
        // A signal without accuracyMeters defaults to Double.MAX_VALUE and is rejected; 200 m
        // passes, 250 m does not.
        return signal.safeGetDouble("accuracyMeters", Double.MAX_VALUE) <= WAYPOINT_ACCURACY_METERS_CUTOFF;
    }

    /**
     * Whether the signal's fix lies within the separation time after endedAt.
     */
    public boolean isRecent(Signal signal) {
        Date at = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        if (at == null || endedAt == null) {
            return false;
        }
        long millisAfterEnd = at.getTime() - endedAt.getTime();
        // With endedAt at 10:00, a fix at 10:10:00 is recent (600000 ms), but 10:10:01 and 09:59
        // are not.
        return millisAfterEnd >= 0 && millisAfterEnd <= TRIP_SEPARATION_MINUTES * MILLIS_PER_MINUTE;
    }

    /**
     * Two or more points, a route longer than TripProcessor.OFFSET_METERS_MOTION and an average
     * speed under TripProcessor.AVERAGE_DRIVING_SPEED_THRESHOLD_MPS.
     */
    public boolean isValid() {
        // A single point has no route to measure.
        if (path.size() < 2) {
            return false;
        }
        double meters = getRouteDistanceInKilometers() * METERS_PER_KILOMETER;
        // A zero duration would make the speed below a division by zero, hence seconds > 0.
        double seconds = getDurationMinutes() * 60;
        // For example, 7200 m over 420 s gives about 17.1 m/s, which is compared with the
        // threshold.
        return meters > TripProcessor.OFFSET_METERS_MOTION && seconds > 0
                && meters / seconds < TripProcessor.AVERAGE_DRIVING_SPEED_THRESHOLD_MPS;
    }

    public double getDurationMinutes() {
        if (startedAt == null || endedAt == null) {
            return 0;
        }
        return (endedAt.getTime() - startedAt.getTime()) / MILLIS_PER_MINUTE;
    }

    /**
     * The length of the path through all its points, in kilometers.
     */
    public double getRouteDistanceInKilometers() {
        double meters = 0;
        // distanceBetween writes the distance in meters into results[0]; the array is reused for
        // each pair.
        float[] results = new float[1];
        for (int i = 1; i < path.points.size(); i++) {
            GeospatialPoint from = path.points.get(i - 1);
            GeospatialPoint to = path.points.get(i);
            Location.distanceBetween(from.latDegrees, from.longDegrees, to.latDegrees, to.longDegrees, results);
            meters += results[0];
        }
        return meters / METERS_PER_KILOMETER;
    }

    @Override
    protected Signal generateCreateSignal() {
        Signal signal = super.generateCreateSignal();
        signal.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
        // initialize takes only the name and method, so the namespace is set here.
        signal.namespace = CREATE_SIGNAL_NAMESPACE;

        signal.put("startedAt", LoopDate.dateToString(startedAt));
        signal.put("endedAt", LoopDate.dateToString(endedAt));
        signal.put("transportMode", transportMode);
        signal.put("distanceTraveledInKilometers", distanceTraveledInKilometers);

        // Points go out in the order they were added to the path.
        JSONArray points = new JSONArray();
        for (GeospatialPoint point : path.points) {
            points.put(point.toJSONObject());
        }
        signal.put("path", points);
        return signal;
    }
}
