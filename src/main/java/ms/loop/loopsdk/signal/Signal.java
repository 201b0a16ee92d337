/*
 * A signal is both the event the SDK passes around and, through ORMLite annotations, a row of the
 * local upload queue. A producer initializes the name and method, puts payload values, and then
 * either sends the signal at once or calls insertToQueue. getNextSignals reads the oldest rows and
 * deleteNextSignals removes them. getSignature builds the namespace|name|method text that
 * isPathMatch compares against filters such as those held by SignalConfig.
 */
package ms.loop.loopsdk.signal;

import android.location.Location;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopServiceCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.profile.ItemDatabaseHelper;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.JSONObjectOrmLitePersister;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopError;
import ms.loop.loopsdk.util.LoopDate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A namespace, a name, a method, a creation time and a JSON payload. Queued signals are rows of
 * the signal table, uploaded in the order of their generated id.
 */
@DatabaseTable
public class Signal {
    private static final String TAG = Signal.class.getSimpleName();
    private static final String FIELD_id = "id";

    /**
     * Assigned by the database on insert and 0 before that; ascending ids give the queue its
     * insertion order.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_id)
    private long id;

    @DatabaseField
    public String namespace = LoopSDK.LOOP_SDK_NAMESPACE;

    @DatabaseField
    public String name;

    @DatabaseField
    public String method;

    /**
     * Holds the construction time until initialize replaces it.
     */
    @DatabaseField
    private Date createdAt = new Date();

    /**
     * Stored as JSON text through JSONObjectOrmLitePersister and rebuilt as a JSONObject when a
     * row is read.
     */
    @DatabaseField(persisterClass = JSONObjectOrmLitePersister.class)
    private JSONObject payload = new JSONObject();

    public Signal() {
    }

    /**
     * Sets name, method and creation time; the payload stays.
     */
    public void initialize(String name, String method) {
        this.name = name;
        this.method = method;
        this.createdAt = new Date();
    }

    public void initialize(String path, String event, String method) {
        // Example: path /location and event fix give the name /location/fix.
        initialize(path + "/" + event, method);
    }

    public String getSignature() {
        // Example: namespace ns, name /location/fix and method device.provider give
        // ns|/location/fix|device.provider; a null field shows as null.
        return namespace + "|" + name + "|" + method;
    }

    public String getSignatureWithoutMethod() {
        return namespace + "|" + name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * A lone "*" matches every signature. Otherwise each "|"-part of the filter must match the
     * signature's part at the same place, "*" standing for any run of characters; parts that the
     * filter does not have are free.
     */
    public static boolean isPathMatch(String signature, String filter) {
        if ("*".equals(filter)) {
            return true;
        }

        // Limit -1 keeps trailing empty parts, so a signature ending in | still has an empty last
        // part to match.
        String[] signatureParts = signature.split("\\|", -1);
        String[] filterParts = filter.split("\\|", -1);
        if (filterParts.length > signatureParts.length) {
            return false;
        }

        for (int i = 0; i < filterParts.length; i++) {
            // Each part must match in full, since String.matches anchors the regex at both ends.
            if (!signatureParts[i].matches(toRegex(filterParts[i]))) {
                return false;
            }
        }
        return true;
    }

    private static String toRegex(String filterPart) {
        StringBuilder regex = new StringBuilder();
        for (String piece : filterPart.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            // Quoting makes regex characters such as . or ( in a filter literal, so only * acts as
            // a wildcard.
            regex.append(Pattern.quote(piece));
        }
        return regex.toString();
    }

    public void put(String key, Object value) {
        try {
            payload.put(key, value);
        } catch (JSONException ex) {
            // The key is then left out of the payload rather than the error reaching the caller;
            // org.json refuses, for instance, NaN and infinite numbers.
            Logger.log(TAG, 40, "unable to put " + key + ": " + ex.toString());
        }
    }

    public String safeGetString(String key) {
        return JSONHelper.safeGetString(payload, key);
    }

    public double safeGetDouble(String key) {
        return JSONHelper.safeGetDouble(payload, key);
    }

    public Double safeGetDouble(String key, Double fallback) {
        return JSONHelper.safeGetDouble(payload, key, fallback);
    }

    /**
     * Adds the fields of a location fix, its time as fixCreatedAt.
     */
    public void addLocation(Location location) {
        put("latDegrees", location.getLatitude());
        put("longDegrees", location.getLongitude());
        // Widened from float to double before being put.
        put("accuracyMeters", (double) location.getAccuracy());
        put("altitudeMeters", location.getAltitude());
        // Written in LoopDate's UTC millisecond form, which LoopLocation parses back as the fix
        // time.
        put("fixCreatedAt", LoopDate.dateToString(new Date(location.getTime())));
    }

    public String getDebugString() {
        return getSignature() + " " + payload.toString();
    }

    /**
     * The JSON of this signal as the server receives it.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("namespace", namespace);
            json.put("name", name);
            json.put("method", method);
            // createdAt goes out as ISO 8601 UTC text; a null createdAt gives null, and
            // JSONObject.put with null removes the key.
            json.put("createdAt", LoopDate.dateToString(createdAt));
            json.put("payload", payload);
        } catch (JSONException ex) {
            Logger.log(TAG, 40, "unable to serialize signal: " + ex.toString());
        }
        return json;
    }

    /**
     * Uploads this signal now, without queueing it.
     */
    public void send() {
        // Posts a one-element list. The outcome is only logged, and a failed send is not put in
        // the queue.
        LoopApiHelper.postSignals(Collections.singletonList(this), new ILoopServiceCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                Logger.log(TAG, 20, "sent " + getSignature());
            }

            @Override
            public void onError(LoopError error) {
                Logger.log(TAG, 40, "unable to send " + getSignature() + ": " + error);
            }
        });
    }

    public void insertToQueue() {
        try {
            // create inserts a row and fills in the generated id.
            getQueue().create(this);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, "unable to queue " + getSignature() + ": " + ex.toString());
        }
    }

    /**
     * The oldest count queued signals.
     */
    public static List<Signal> getNextSignals(int count) {
        try {
            // Ascending id gives the oldest first; an error gives an empty list, the same result
            // an empty queue gives.
            return getQueue().queryBuilder().orderBy(FIELD_id, true).limit((long) count).query();
        } catch (SQLException ex) {
            Logger.log(TAG, 40, "unable to read the signal queue: " + ex.toString());
            return new ArrayList<>();
        }
    }

    /**
     * Deletes these signals from the queue and answers how many were deleted.
     */
    public static int deleteNextSignals(Collection<Signal> signals) {
        // An empty collection returns 0 without touching the database.
        if (signals.isEmpty()) {
            return 0;
        }
        try {
            // Rows are deleted by the id of each given signal, so signals queued after these were
            // read stay.
            return getQueue().delete(signals);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, "unable to delete queued signals: " + ex.toString());
            return 0;
        }
    }

    /**
     * Deletes the oldest count queued signals.
     */
    public static int deleteNextSignals(long count) {
        // Example: with ids 4 to 9 queued and count 3, signals 4, 5 and 6 are read and deleted
        // while 7 to 9 stay.
        return deleteNextSignals(getNextSignals((int) count));
    }

    private static Dao<Signal, Long> getQueue() throws SQLException {
        return ItemDatabaseHelper.getHelper(Signal.class).getDao(Signal.class);
    }
}
