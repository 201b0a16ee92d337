/*
 * Maps a JSONObject field to a long text column for ORMLite, writing its toString output and
 * parsing it back when reading.
 */
package ms.loop.loopsdk.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a JSONObject field as its JSON text and reads it back.
 */
public class JSONObjectOrmLitePersister extends StringType {
    private static final String TAG = JSONObjectOrmLitePersister.class.getSimpleName();
    /**
     * ORMLite obtains the persister through the static getSingleton, so one shared stateless
     * instance serves all fields.
     */
    private static final JSONObjectOrmLitePersister singleton = new JSONObjectOrmLitePersister();

    private JSONObjectOrmLitePersister() {
        // LONG_STRING stores the text without a short length limit; the class array ties this
        // persister to JSONObject fields.
        super(SqlType.LONG_STRING, new Class<?>[] { JSONObject.class });
    }

    public static JSONObjectOrmLitePersister getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return javaObject == null ? null : javaObject.toString();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        if (sqlArg == null) {
            return null;
        }
        try {
            return new JSONObject((String) sqlArg);
        } catch (JSONException ex) {
            Logger.log(TAG, 40, "unable to read JSONObject column: " + ex.toString());
            // Unparsable text becomes an empty object, so one bad row does not fail a whole query.
            return new JSONObject();
        }
    }
}
