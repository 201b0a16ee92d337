package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.JSONHelper;
import ms.loop.loopsdk.util.JSONObjectOrmLitePersister;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopDate;
import ms.loop.loopsdk.util.PropertyNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for profile items such as drives and trips. Holds key-value annotations and can be
 * persisted to local storage.
 * 
 */
@DatabaseTable
public class Item<T extends Item> {
    private static final String TAG = Item.class.getSimpleName();
    private static final String CREATE_SIGNAL_NAME = "item";
    private static final String CREATE_SIGNAL_NAMESPACE = "/loop/inference";
    private static final String CREATE_SIGNAL_METHOD = "device.processor";

    /**
     * entityId is the primary key. Item(JSONObject) takes it from the JSON as is.
     */
    @DatabaseField(id = true, columnName = Item.FIELD_entityId)
    public String entityId;

    @DatabaseField(columnName = Item.FIELD_score)
    public double score;

    @DatabaseField
    public Date createdAt;

    @DatabaseField
    public Date updatedAt;

    /* whether or not create signal has been sent */
    @DatabaseField
    public boolean createSignalSent = true;

    /* changed annotations */
    @DatabaseField
    protected boolean annotationsChanged = false;

    @DatabaseField
    public Date changedAt;

    /**
     * whether or not this item should persist to local storage. default is false.
     */
    @DatabaseField
    public boolean persist = false;

    /**
     * key-value annotations
     */
    @DatabaseField(persisterClass = JSONObjectOrmLitePersister.class)
    protected JSONObject annotations = new JSONObject();

    protected Class<?> itemClass;

    public Item() {
        createdAt = new Date();
        updatedAt = new Date();
        changedAt = new Date();
        createSignalSent = false;
        entityId = generateEntityId();
        itemClass = Item.class;
    }

    public Item(JSONObject item) {
        try {
            createSignalSent = false;
            entityId = JSONHelper.safeGetString(item, Item.FIELD_entityId);
            score = JSONHelper.safeGetDouble(item, Item.FIELD_score, -1.0);

            // createdAt stays null when absent; byDate then skips the item, and the comparator
            // treats it as greater.
            createdAt = item.has("createdAt") ? LoopDate.parseDateFrom8601(item.getString("createdAt")) : null;

            // When updatedAt is absent, both updatedAt and changedAt stay null.
            if (item.has("updatedAt")) {
                refreshUpdatedAt(LoopDate.parseDateFrom8601(item.getString("updatedAt")));
            }

            /* if no annotations, initialize an empty annotations object */
            if (!item.has("annotations")) {
                // This writes into the caller's JSON. A missing or non-object value leaves
                // this.annotations as the empty object from its initializer.
                item.put("annotations", new JSONObject());
            }
            /* take over the annotations if they are a JSON object */
            else if (!item.isNull("annotations") && item.get("annotations") instanceof JSONObject) {
                annotations = item.getJSONObject("annotations");
            }
        } catch (JSONException ex) {
            // On failure, fields set before the throwing call keep their values.
            Logger.log(TAG, 40, "unable to initialize Item from JSONObject: " + ex.toString());
        }
        itemClass = Item.class;
    }

    /**
     * refresh the timestamp on our updatedAt
     */
    public void refreshUpdatedAt() {
        refreshUpdatedAt(new Date());
    }

    /**
     * updatedAt and changedAt always move together here.
     */
    public void refreshUpdatedAt(Date at) {
        updatedAt = at;
        changedAt = at;
    }

    public static String createEntityId() {
        return UUID.randomUUID().toString();
    }

    /**
     * generate a uuid for this item. can be overridden by subclasses if they have a different
     * method of creating a entityId.
     */
    protected String generateEntityId() {
        return Item.createEntityId();
    }

    /**
     * adds the item to the profile. saves locally if persist is true
     */
    public void create() {
        addToProfile();
        // put the item in our database only if we have persist on
        if (persist) {
            createRow();
        }
    }

    /**
     * called when item should update. adds the item to the profile, saves it locally if persist
     * is true and notifies profile listeners. a signal is only sent if annotations have changed
     */
    public void update() {
        // This runs before the row is written, so the annotation signal is sent and
        // annotationsChanged cleared first, and the stored row holds false.
        addToProfile();
        if (persist) {
            createOrUpdateRow();
        }
        Profile.onProfileUpdated(this);
    }

    /**
     * deletes item from local store and profile, does not emit signal.
     */
    public void delete() {
        // delete item from our localStore
        deleteRow();
    }

    /**
     * adds the item to the profile and sends changed annotations to platform as a signal.
     */
    private void addToProfile() {
        // Keeps one profile entry per entityId.
        if (!Profile.hasItem(entityId)) {
            Profile.addItem(this);
        }

        // we have changed annotations, we must send this change to our platform
        if (annotationsChanged) {
            Signal sig = new Signal();
            sig.initialize("/profile/annotate", "manual.user");
            sig.namespace = "/loop/inference";
            sig.put("annotations", this.serializeAnnotations());

            // if no entity id, add it now
            if (TextUtils.isEmpty(entityId)) {
                entityId = generateEntityId();
            }

            sig.put(FIELD_entityId, entityId);
            LoopSDK.processSignal(sig);
            // Cleared so the same annotations are not sent again on the next create or update.
            annotationsChanged = false;
        }
    }

    /**
     * adds a annotation to our items list of annotations, overwriting any previous value for the
     * key. empty keys and null data are ignored.
     * 
     * @param key
     * @param data
     */
    public void addAnnotation(String key, Object data) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // fail early if passed data is null
        if (data == null) {
            return;
        }

        try {
            // we use put() here so that if we're changing the data but keeping the same key,
            // we'll override the data
            annotations.put(key, data);
            annotationsChanged = true;
            refreshUpdatedAt();
            // update() only changes an existing row, so a stored copy is needed for this to take
            // effect. The annotation signal itself waits until the next create() or update().
            updateRow();
        } catch (JSONException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    /**
     * if we have annotations matching a key-value pair
     * 
     * @param key
     * @param data
     */
    public boolean hasMatchingAnnotation(String key, Object data) {
        boolean hasMatching = false;
        if (this.hasAnnotation(key)) {
            try {
                // This uses the stored object's equals, so a different boxed type does not match:
                // for example, Integer 1 against Long 1. A null data value never matches.
                hasMatching = annotations.get(key).equals(data);
            } catch (JSONException ex) {
                Logger.log(TAG, 40, ex.toString());
            }
        }
        return hasMatching;
    }

    /**
     * if we have an annotation matching the key-value pair
     * 
     * @param annotation
     */
    public boolean hasMatchingAnnotation(Map.Entry<String, Object> annotation) {
        return this.hasMatchingAnnotation(annotation.getKey(), annotation.getValue());
    }

    /**
     * returns whether or not the item has a annotation with key.
     * 
     * @param key
     *            subkey
     * 
     * @return true if it exists, false otherwise
     */
    public boolean hasAnnotation(String key) {
        return annotations.has(key);
    }

    /**
     * retrieve annotation for annotation key
     * 
     * @param key
     */
    @SuppressWarnings("unchecked")
    public <T> T getAnnotation(String key) throws PropertyNotFoundException {
        // An absent key throws. A wrong T does not fail here; it fails with ClassCastException
        // where the caller assigns the result.
        if (hasAnnotation(key)) {
            Object result = null;
            try {
                result = annotations.get(key);
            } catch (JSONException ex) {
                Logger.log(TAG, 40, ex.toString());
            }
            // returns null if JSON exception, but impossible because we check if we have annotation
            // above
            return (T) result;
        }
        throw new PropertyNotFoundException("key: " + key + " doesn't exist or is invalid type");
    }

    /**
     * serialize annotations. subclasses may override to return the JSONObject for that profile
     * item
     */
    protected JSONObject serializeAnnotations() {
        return annotations;
    }

    /**
     * set annotations for our Profile Item
     * 
     * @param annotations
     */
    public void createAnnotations(JSONObject annotations) {
        // Replaces the object without refreshing timestamps or writing the row; it is sent on the
        // next create() or update().
        this.annotations = annotations;
        this.annotationsChanged = true;
    }

    /**
     * get the name of this Profile Item
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * generates a signal to be used in create
     * 
     * @return a signal of type CREATE_SIGNAL_NAME
     */
    protected Signal generateCreateSignal() {
        Signal signal = new Signal();
        signal.initialize(CREATE_SIGNAL_NAME, CREATE_SIGNAL_METHOD);
        signal.namespace = CREATE_SIGNAL_NAMESPACE;

        signal.put("annotations", annotations);
        signal.put("changedAt", LoopDate.dateToString(changedAt));
        signal.put("createdAt", LoopDate.dateToString(createdAt));
        signal.put("updatedAt", LoopDate.dateToString(updatedAt));
        signal.put(FIELD_entityId, entityId);
        signal.put(FIELD_score, score);

        return signal;
    }

    /**
     * sends a create signal for this item if it has not been sent yet
     */
    public void sendCreateSignal() {
        // One-shot per item. The flag is written through updateRow so it also holds for a stored
        // row.
        if (!createSignalSent) {
            Signal signal = generateCreateSignal();
            LoopSDK.processSignal(signal);
            createSignalSent = true;
            updateRow();
            Logger.log(TAG, 20, "sending create signal: " + signal.getSignature());
        }
    }

    /**
     * get the dao for this item's class
     */
    @SuppressWarnings("unchecked")
    public Dao<T, String> getDao() {
        // Returns null if the helper throws SQLException; the error is only logged.
        Dao<T, String> dao = null;
        try {
            ItemDatabaseHelper helper = ItemDatabaseHelper.getHelper(itemClass);
            dao = (Dao<T, String>) helper.getDao(itemClass);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
        return dao;
    }

    /**
     * refresh the item from the db
     */
    public void refresh() {
        try {
            getDao().refresh((T) this);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    public String getDebugString() {
        // Requires an entityId of at least 5 characters; generated UUIDs have 36.
        String id = entityId.substring(0, 5);
        return String.format("%s - %s", id, TAG);
    }

    /**
     * update the row of this item in local storage
     */
    private void updateRow() {
        try {
            this.getDao().update((T) this);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    private void createRow() {
        try {
            this.getDao().create((T) this);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    private void createOrUpdateRow() {
        try {
            this.getDao().createOrUpdate((T) this);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    private void deleteRow() {
        try {
            this.getDao().deleteById(entityId);
            // The profile entry is removed only if the database delete did not throw.
            Profile.deleteItem(this);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    public final static String FIELD_entityId = "entityId";
    public final static String FIELD_score = "score";

}
