/*
 * Builds a point with position, accuracy, altitude, time, transport mode and method from a Signal,
 * plain values or JSON, and writes it back to JSON with toJSONObject. Every constructor except the
 * empty one assigns a fresh random UUID. The id is neither read from JSON nor written to it, so a
 * JSON round trip produces a new id.
 */
package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A point in space and time.
 * 
 */
public class GeospatialPoint implements Serializable {
    private static final String TAG = GeospatialPoint.class.getSimpleName();
    /* helpful defaults */
    private static final double DEFAULT_ALTITUDE_METERS = -1000.00;
    private static final double DEFAULT_ACCURACY_METERS = 0.0;

    public String method;

    public double latDegrees;

    public double longDegrees;

    public double accuracyMeters;

    public double altitudeMeters;

    public Date timeAt;

    public String id;

    /*
     * transportation mode. example: driving or walking
     */
    public String transportMode;

    /**
     * empty constructor
     */
    public GeospatialPoint() {

    }

    /**
     * from Signal
     * 
     * @param signal
     */
    public GeospatialPoint(Signal signal) {
        // The signal's activityType, for example "driving", becomes the transport mode.
        transportMode = signal.safeGetString("activityType");
        method = signal.method;
        latDegrees = signal.safeGetDouble("latDegrees");
        longDegrees = signal.safeGetDouble("longDegrees");
        accuracyMeters = signal.safeGetDouble("accuracyMeters");
        altitudeMeters = signal.safeGetDouble("altitudeMeters");
        // The time is the signal's own creation time. This is a separate value from the
        // fixCreatedAt field that Drive reads for its start and end timestamps.
        timeAt = signal.getCreatedAt();
        id = generateEntityId();
    }

    /**
     * from params
     * 
     * @param lat
     * @param lon
     * @param accuracy
     * @param altitude
     * @param datetimeString
     * @param transportMode
     * @param method
     */
    public GeospatialPoint(double lat, double lon, double accuracy, double altitude, String datetimeString, String transportMode, String method) {
        this.transportMode = transportMode;
        this.method = method;
        latDegrees = lat;
        longDegrees = lon;
        accuracyMeters = accuracy;
        altitudeMeters = altitude;
        id = generateEntityId();
        // The string is parsed as an ISO 8601 date.
        this.timeAt = LoopDate.parseDateFrom8601(datetimeString);
    }

    /**
     * from params
     * 
     * @param lat
     * @param lon
     * @param accuracy
     * @param altitude
     * @param datetimeString
     */
    public GeospatialPoint(double lat, double lon, double accuracy, double altitude, String datetimeString) {
        // This overload leaves transportMode and method null. org.json's put with a null value
        // removes the key, so toJSONObject then emits neither key.
        latDegrees = lat;
        longDegrees = lon;
        accuracyMeters = accuracy;
        altitudeMeters = altitude;
        id = generateEntityId();
        this.timeAt = LoopDate.parseDateFrom8601(datetimeString);
    }

    /**
     * from params
     * 
     * @param lat
     * @param lon
     * @param accuracy
     * @param altitude
     * @param timeAt
     */
    public GeospatialPoint(double lat, double lon, double accuracy, double altitude, Date timeAt) {
        latDegrees = lat;
        longDegrees = lon;
        accuracyMeters = accuracy;
        altitudeMeters = altitude;
        this.timeAt = timeAt;
        id = generateEntityId();
    }

    /**
     * from JSON
     * 
     * @param point
     */
    public GeospatialPoint(JSONObject point) {
        transportMode = JSONHelper.safeGetString(point, "transportMode");
        method = JSONHelper.safeGetString(point, "method");
        // A missing latitude or longitude becomes Double.MAX_VALUE rather than 0, a value that
        // lies outside any valid degree range.
        latDegrees = JSONHelper.safeGetDouble(point, "latDegrees", Double.MAX_VALUE);
        longDegrees = JSONHelper.safeGetDouble(point, "longDegrees", Double.MAX_VALUE);
        timeAt = LoopDate.parseDateFrom8601(JSONHelper.safeGetString(point, "timeAt"));
        // Any id in the JSON is ignored; the point gets a new one.
        id = generateEntityId();
        // Missing accuracy defaults to 0.0 and missing altitude to -1000.0.
        accuracyMeters = JSONHelper.safeGetDouble(point, "accuracyMeters", DEFAULT_ACCURACY_METERS);
        altitudeMeters = JSONHelper.safeGetDouble(point, "altitudeMeters", DEFAULT_ALTITUDE_METERS);
    }

    protected String generateEntityId() {
        return UUID.randomUUID().toString();
    }

    public JSONObject toJSONObject() {
        JSONObject point = new JSONObject();
        try {
            // put with a double throws JSONException only for NaN or infinity, so Double.MAX_VALUE
            // coordinates still serialize.
            point.put("longDegrees", longDegrees);
            point.put("latDegrees", latDegrees);
            point.put("accuracyMeters", accuracyMeters);
            point.put("altitudeMeters", altitudeMeters);
            point.put("transportMode", transportMode);
            point.put("method", method);
            // With no time set, the "timeAt" key is left out entirely.
            if (timeAt != null) {
                point.put("timeAt", LoopDate.dateToString(timeAt));
            }
        } catch (JSONException ex) {
            // Keys put before the failure stay in the object that is returned.
            Logger.log(TAG, 40, "Unable to serialize() GeospatialPoint to JSONObject: " + ex.toString());
        }
        return point;
    }
}
