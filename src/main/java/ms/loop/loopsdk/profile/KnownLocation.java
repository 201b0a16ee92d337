/*
 * A known place, stored as a database row: a center cut to three decimal places, a radius that
 * defaults to 150 m, and serialized lists of visits and labels. Its entityId is an HMAC-SHA256 of
 * the cut coordinates, so fixes that fall in the same 0.001-degree cell map to the same id. A
 * position fix is tested against the circle by treating the fix's accuracy as the standard
 * deviation of a normal distribution around the fix's distance from the edge. Each addVisit call
 * rebuilds the "work" and "home" labels from all stored visits. When any label results, it sends a
 * create signal with the coordinates, radius, labels and visits.
 */
package ms.loop.loopsdk.profile;

import android.location.Location;
import android.util.Base64;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.providers.LoopLocation;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.Logger;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class KnownLocation extends Item {
    private final static String TAG = KnownLocation.class.getSimpleName();

    private static final int OUTSIDE_COUNT_THRESHOLD = 1;
    /**
     * Radius set by the no-argument and LoopLocation constructors; the JSON constructor takes
     * radiusMeters from the data instead.
     */
    private static final int DEFAULT_RADIUS_IN_METERS = 150;
    private static final int DEFAULT_CONFIRMED_LOCATION_SCORE = 3 * 360;
    private static final int DEFAULT_NUMBER_OF_VISITS_TO_KEEP = 14;
    /**
     * Number of decimal places kept by truncate for coordinates and entity ids; three places is
     * about 111 m of latitude.
     */
    private static final int DEFAULT_SIGNIFICANT_DIGITS_LOCATION = 3;

    /**
     * Divisors that turn summed window minutes into label scores: 7200 work minutes or 8400 home
     * minutes give 1.0, and larger totals score above 1 because the ratio is not capped.
     */
    private static final long MAX_MINUTES_IN_WORK_LOCATION = 7200L;
    private static final long MAX_MINUTES_IN_HOME_LOCATION = 8400L;

    /**
     * Namespace, name and method written onto the signal built in generateCreateSignal.
     */
    public static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
    public static final String CREATE_SIGNAL_NAME = "/location/update";
    public static final String CREATE_SIGNAL_METHOD = "device.processor";

    @DatabaseField
    private int outsideCount = 0;

    /**
     * Set back to -1 each time addVisit records a visit.
     */
    @DatabaseField
    public long lastEntered = -1;

    @DatabaseField
    public double latDegrees;

    @DatabaseField
    public double longDegrees;

    @DatabaseField
    public double radiusMeters;

    /**
     * Stored through Java serialization as one column, so Visits and Labels must stay
     * Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Visits visits;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Labels labels;

    /**
     * Leaves the center as NaN and sets no entityId, unlike the LoopLocation constructor.
     */
    public KnownLocation()
    {
        visits = new Visits();
        labels = new Labels();
        latDegrees = Double.NaN;
        longDegrees = Double.NaN;
        radiusMeters = DEFAULT_RADIUS_IN_METERS;

        itemClass = KnownLocation.class;
    }

    /**
     * Coordinates are cut before the id is derived from them, so 47.60621 becomes 47.606; the
     * second truncation inside createEntityId leaves these values unchanged.
     */
    public KnownLocation (LoopLocation place) {
        visits = new Visits();
        labels = new Labels();
        latDegrees = truncate(place.getLatitude(), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        longDegrees = truncate(place.getLongitude(), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        radiusMeters = DEFAULT_RADIUS_IN_METERS;

        entityId = generateEntityId();
        itemClass = KnownLocation.class;
    }

    /**
     * Base fields come from super(location); radiusMeters is not defaulted here, and visits and
     * labels start empty whatever the JSON holds.
     */
    public KnownLocation(JSONObject location)
    {
        super(location);
        visits = new Visits();
        labels = new Labels();

        latDegrees = truncate(JSONHelper.safeGetDouble(location, "latDegrees"), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        longDegrees = truncate(JSONHelper.safeGetDouble(location, "longDegrees"), DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        radiusMeters = JSONHelper.safeGetDouble(location, "radiusMeters");

        itemClass = KnownLocation.class;

    }

    @Override
    protected String generateEntityId()
    {
        return KnownLocation.createEntityId(this.latDegrees, this.longDegrees);
    }

    public boolean hasLabels() {
        return labels.size() > 0;
    }

    public boolean hasVisits() {
        return visits.size() > 0;
    }

    /**
     * Adds the center, the radius and every label and visit, as JSON arrays, to the base signal,
     * so the receiver gets the full current state of the location.
     */
    @Override
    protected Signal generateCreateSignal()
    {
        Signal signal = super.generateCreateSignal();
        signal.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
        signal.namespace = CREATE_SIGNAL_NAMESPACE;

        signal.put("latDegrees", latDegrees);
        signal.put("longDegrees", longDegrees);
        signal.put("radiusMeters", radiusMeters);

        JSONArray jsonLabels = new JSONArray();
        for (Label label : labels.getLabels()) {
            jsonLabels.put(label.toJSONObject());
        }
        signal.put("labels", jsonLabels);

        JSONArray jsonVisits = new JSONArray();
        for (Visit visit : visits.getVisits()) {
            jsonVisits.put(visit.toJSONObject());
        }
        signal.put("visits", jsonVisits);
        return signal;
    }

    /**
     * Only latitude and longitude are set; accuracy, time and the other fields keep Location's
     * defaults.
     */
    public Location getLocation() {
        Location l = new Location("loop");
        l.setLatitude(latDegrees);
        l.setLongitude(longDegrees);
        return l;
    }

    /**
     * With outside being the complement of inside, a fix whose inside probability lies between 0.1
     * and 0.9 makes both checks false; a fix right on the edge gives 0.5.
     */
    public boolean isLocationInsideRadius(Location location)
    {
        double probabilityInside = getProbabilityLocationInsideRadius(location);

        return probabilityInside > 0.9f;
    }

    /**
     * Returns P(distance <= 0) for a normal variable whose mean is the signed edge distance and
     * whose standard deviation is the accuracy. Example: 100 m from the center of a 150 m circle
     * with 25 m accuracy gives mean -50 and z = 2, about 0.977, so the fix counts as inside.
     */
    private double getProbabilityLocationInsideRadius(Location location)
    {
        float[] loopDistanceVector = {0, 0};
        getDistanceFromBoundaryToPoint(location, loopDistanceVector);
        // A zero accuracy returns 0 before the distribution is built, because a normal
        // distribution's standard deviation must be positive; such a fix therefore always counts
        // as outside.
        if (loopDistanceVector[1] == 0) {
            return 0;
        }
        NormalDistribution distributionNorm = new NormalDistribution(loopDistanceVector[0], loopDistanceVector[1]);

        try
        {
            return distributionNorm.cumulativeProbability(0);
        }
        catch(Exception ex)
        {
            Logger.log(TAG, 40, ex.toString());
        }

        // Reached only after a logged exception, so a failure reads as "not inside".
        return 0;
    }

    public boolean isLocationOutsideRadius(Location location)
    {
        double probabilityOutside = getProbabilityLocationOutsideRadius(location);

        return probabilityOutside > 0.9f;
    }

    private double getProbabilityLocationOutsideRadius(Location location)
    {
        return 1 - getProbabilityLocationInsideRadius(location);
    }

    // returns a vector from the boundary of the known location
    // distance = distance from edge of region to point
    // accuracy = accuracy of the given point
    // pass by reference distanceAccuracyVector[] = [distance accuracy]
    private void getDistanceFromBoundaryToPoint(Location point, float[] distanceAccuracyVector)
    {
        // initialize vector variables
        float[] distanceVector = {0, 0};

        // distance from the center to the point
        Location.distanceBetween(this.latDegrees, this.longDegrees, point.getLatitude(), point.getLongitude(), distanceVector);
        // Negative when the fix lies within the radius: 100 m from the center of a 150 m circle
        // gives -50.
        distanceAccuracyVector[0] = (float)(distanceVector[0] - radiusMeters);
        // The accuracy becomes the standard deviation in getProbabilityLocationInsideRadius.
        distanceAccuracyVector[1] = point.getAccuracy();
    }

    public int knownLocationChanged(Location location, String name, double confidence, String longName)
    {
        return 0;
    }

    // visit
    /////////
    public void addVisit(long enteredTS, long exitedTS)
    {
        // Classification runs before lastEntered is reset and update() is called, so any create
        // signal goes out first and the saved state then holds the new labels.
        visits.add(new Visit(enteredTS, exitedTS));
        classifyKnownLocation();
        lastEntered = -1;

        update();
    }

    /**
     * Sums over every stored visit: a visit adds its work-window minutes only when they exceed 30
     * and its home-window minutes only when they exceed 45.
     */
    private void classifyKnownLocation()
    {
        long numMinutesWork = 0;
        long numMinutesHome = 0;
        for (Visit v : visits.getVisits()) {
            long minutesForWork;
            if ((minutesForWork = v.minutesInWorkWindow()) > 30) {
                numMinutesWork += minutesForWork;
            }
            long minutesForHome;
            if ((minutesForHome = v.minutesInHomeWindow()) > 45) {
                numMinutesHome += minutesForHome;
            }
        }

        // Labels are replaced, not merged, so each call reflects only the visits stored now.
        labels.clear();
        // Example: visits with 40, 40 and 25 work minutes give 80, because the 25 is dropped, so
        // "work" is added with a score of 80 / 7200, about 0.011.
        if (numMinutesWork > 60) {
            labels.add("work", (double)numMinutesWork / MAX_MINUTES_IN_WORK_LOCATION);
        }
        if (numMinutesHome > 60) {
            labels.add("home", (double)numMinutesHome / MAX_MINUTES_IN_HOME_LOCATION);
        }

        // send knownlocationupdated signal to inference engine
        if (hasLabels()) {
            // No signal goes out for a location that has neither label.
            sendCreateSignal();
        }
    }

    /**
     * Formats the cut pair with at most three decimals and no trailing zeros, so 47.6 and -122.33
     * give "47.6:-122.33". It hashes that text's UTF-8 bytes with HMAC-SHA256 and Base64-encodes
     * the 32 bytes without line breaks, which gives a 44-character id. An exception from the
     * crypto or encoding calls is logged, and null is returned.
     */
    public static String createEntityId(double latD, double longD)
    {
        String entityId = null;

        latD = truncate(latD, DEFAULT_SIGNIFICANT_DIGITS_LOCATION);
        longD = truncate(longD, DEFAULT_SIGNIFICANT_DIGITS_LOCATION);

        if (latD != Double.NaN && longD != Double.NaN) {

            DecimalFormat formatter = new DecimalFormat("#.###");
            formatter.setRoundingMode(RoundingMode.HALF_UP);
            String str = formatter.format(latD);
            str = str.concat(":").concat(formatter.format(longD));
            try
            {
                Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
                SecretKeySpec secret_key = new SecretKeySpec("test".getBytes("UTF-8"), "HmacSHA256");
                sha256_HMAC.init(secret_key);

                byte[] hashed = sha256_HMAC.doFinal(str.getBytes("UTF-8"));
                entityId = Base64.encodeToString(hashed, Base64.NO_WRAP);
                Logger.log(TAG, 20, "createEntityId: " + entityId
                         + ", userId: " + LoopSDK.userId + ", lat: " + latD + ", long: " + longD);
            } catch (NoSuchAlgorithmException e)
            {
                Logger.log(TAG, 40, e.toString());
            }
            catch (InvalidKeyException e) {
                Logger.log(TAG, 40, e.toString());
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.log(TAG, 40, e.toString());
            }

        } else {
            entityId = Item.createEntityId();
        }


        return entityId;
    }

    /**
     * Cuts toward zero rather than rounding: 37.12345 with 3 places scales to 37123.45, casts to
     * 37123 and returns 37.123. Negative places throw IllegalArgumentException.
     */
    private static double truncate(double value, int places) {
        if (places < 0) throw new IllegalArgumentException("Invalid argument places: " + places);

        long factor = (long) Math.pow(10, places);
        // Scaled in decimal, so a value that is already cut keeps its last digit (as doubles,
        // 1.001 * 1000 is 1000.9999999999999). NaN and infinity are scaled as before.
        value = Double.isNaN(value) || Double.isInfinite(value) ? value * factor
                : BigDecimal.valueOf(value).movePointRight(places).doubleValue();
        // The cast drops the fraction toward zero, so -122.4567 gives -122456 and then -122.456; a
        // NaN value casts to 0 and returns 0.0.
        long tmp = (long) value;
        return (double) tmp / factor;
    }

}
