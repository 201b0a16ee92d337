package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONObject;

/**
 * 
 * This class represents a drive. It grows with driving motion waypoints and is completed once enough
 * non-driving signals have been received.
 */
@DatabaseTable
public class Drive extends Trip {
    /**
     * The drive create signal carries this name, CREATE_SIGNAL_METHOD and CREATE_SIGNAL_NAMESPACE
     * in place of the base item values; see generateCreateSignal.
     */
    public static final String CREATE_SIGNAL_NAME = "/drive/update";
    public static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
    public static final String CREATE_SIGNAL_METHOD = "device.processor";
    private static final String TAG = Drive.class.getSimpleName();
    private static final double DRIVE_SEPARATION_MINUTES = 10.0;
    /* minimum number of path points needed for a valid drive */
    private static final int MINIMAL_DRIVE_PATH_LENGTH = 3;
    private static final double MINIMAL_DRIVE_DURATION_MINUTES = 3.5;
    private static final double MINIMUM_DRIVE_DISPLACEMENT_KILOMETERS = 0.2;
    private static final double DISPLACEMENT_ACCURACY_METERS_CUTOFF = 1000.0;
    private static final double DISTANCE_TRAVELED_IN_KILOMETERS_TOLERANCE = 0.1;
    /* cutoff threshold for how many iterations of non-driving motion needs to be gathered before we complete the drive */
    private static final int DRIVE_CUTOFF_THRESHOLD = 3;
    private static final double KILOMETERS_PER_METER = 0.001;
    private static final double ROUTE_ACCURACY_THRESHOLD_METERS = 200;
    /*
     * number of non-driving signals received since the last driving signal, compared against DRIVE_CUTOFF_THRESHOLD
     */
    @DatabaseField private int cutoffThreshold = 0;
    /* whether or not the drive ended because it exceeded the number of drive cutoffs */
    @DatabaseField public boolean completedByCutoff = false;
    /* whether or not we ever received driving motion */
    @DatabaseField public boolean receivedDrivingMotion = false;

    public Drive() {
        // Item's constructor sets itemClass to Item.class, so it is overwritten here so that
        // getDao opens the Drive table.
        itemClass = Drive.class;
    }

    public Drive(JSONObject trip) {
        super(trip);
        // Must come after super(trip), which sets itemClass to Item.class.
        itemClass = Drive.class;
    }

    @Override
    protected Signal generateCreateSignal() {
        Signal signal = super.generateCreateSignal();
        signal.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
        signal.namespace = CREATE_SIGNAL_NAMESPACE;
        return signal;
    }

    @Override
    public void addWaypoint(Signal signal) {
        String activityType = signal.safeGetString("activityType");
        /*
         * our real driving motion is coming in. this should have the highest concern of anything
         */
        if (TextUtils.equals(activityType, "driving")) {
            /* add to our waypoints */
            super.addWaypoint(signal);
            /* we've received driving motion at this waypoint */
            receivedDrivingMotion = true;
            /*
             * since our motion is real activity, reset our drive cutoff counts
             */
            cutoffThreshold = 0;
            /*
             * persist the drive and notify profile listeners
             */
            update();
        } else if (!receivedDrivingMotion && isWaypointAccurate(signal)) {
            /* no driving motion yet: restart the drive from this accurate signal */
            startedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
            // A restarted drive has zero duration and a single point, so isValid rejects it until
            // driving waypoints arrive.
            endedAt = startedAt;
            // Before any driving motion, the path holds only the most recent accurate point.
            path.points.clear();
            path.points.add(new GeospatialPoint(signal));
            update();
        }
        /*
         * we're good to check the drive cutoff threashold
         */
        else {
            // Counts non-driving signals after driving motion, and inaccurate ones before it; only
            // a driving signal resets it. With a threshold of 3, the drive is first checked on the
            // 4th such signal in a row (4 > 3), and again on every one after that.
            cutoffThreshold++;
            /* we've exceeded the drive cutoff threshold, we can check this drive now */
            if (cutoffThreshold > DRIVE_CUTOFF_THRESHOLD) {
                /* update our ended at timestamp */
                endedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
                if (isWaypointAccurate(signal)) {
                    /*
                     * only accurate signals are logged as waypoints
                     */
                    path.points.add(new GeospatialPoint(signal));
                    /*
                     * it's not worth recalculating if this is a bad signal
                     */
                    distanceTraveledInKilometers = getRouteDistanceInKilometers();
                }
                /* we're going to check our cutoff as our threshold is officially met */
                update();
                // This can run on every signal past the threshold, but sendCreateSignal sends only
                // while createSignalSent is false.
                if (isValid()) {
                    sendCreateSignal();
                }
            } else if (isWaypointAccurate(signal)) {
                /* we have a pause this iteration: only accurate signals are logged as waypoints */
                /* update our ended at timestamp */
                endedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
                path.points.add(new GeospatialPoint(signal));
                distanceTraveledInKilometers = getRouteDistanceInKilometers();
                update();
            }
            // else we still have good stopped motion, just keep trying
        }
    }

    /**
     * Both limits are strict. For example, 3 points over 4 minutes covering 0.25 km pass, while
     * exactly 3.5 minutes or exactly 0.2 km fail.
     */
    @Override
    public boolean isValid() {
        /*
         * fewer than 3 path points is treated as noise
         */
        if (path.size() < MINIMAL_DRIVE_PATH_LENGTH)
            return false;
        /*
         * the drive must be long enough in both time and distance
         */
        return getDurationMinutes() > MINIMAL_DRIVE_DURATION_MINUTES && getRouteDistanceInKilometers() > MINIMUM_DRIVE_DISPLACEMENT_KILOMETERS;
    }

    @Override
    protected boolean isGoodEnd(Signal signal) {
        // Every signal is accepted as an end.
        return true;
    }

    @Override
    protected boolean isGoodWaypoint(Signal signal) {
        // A waypoint needs both an accuracy of at most 1000 m and driving activity.
        return isWaypointAccurate(signal) && TextUtils.equals(signal.safeGetString("activityType"), "driving");
    }

    private boolean isWaypointAccurate(Signal signal) {
        /* retrieve the signal's accuracy or a default value */
        Double accuracy = signal.safeGetDouble("accuracyMeters", Double.MAX_VALUE);
        return accuracy <= DISPLACEMENT_ACCURACY_METERS_CUTOFF;
    }
}
