package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ms.loop.loopsdk.util.CollectionsExt;
import ms.loop.loopsdk.util.Logger;

/**
 * 
 * Collection of Items.
 *
 */
public class ItemList<T extends Item> {
    private static final String TAG = ItemList.class.getSimpleName();

    /**
     * load and add only distinguish MODE_IGNORE from the other modes. PUSH and HYBRID additionally
     * allow an unsent create signal.
     */
    public static final int MODE_IGNORE = 0;
    public static final int MODE_LOCAL = 1;
    public static final int MODE_SERVICE_PUSH = 2;
    public static final int MODE_SERVICE_PULL = 3;
    public static final int MODE_SERVICE_HYBRID = 4;

    private ItemDatabaseHelper helper = null;
    private Class<T> itemClass = null;
    private Dao<T, String> itemDao = null;

    /* mode for which we will store these items */
    public int mode = MODE_IGNORE;

    public ConcurrentHashMap<String, T> itemList = new ConcurrentHashMap<String, T>();

    public ItemList(Class<T> itemClazz, int updateMode) {
        itemClass = itemClazz;
        mode = updateMode;
    }

    /**
     * reloads list from coming from persistant storage
     */
    public void load() {
        // MODE_IGNORE lists are never read from storage.
        if (mode == MODE_IGNORE) {
            return;
        }

        try {
            ItemDatabaseHelper helper = ItemDatabaseHelper.getHelper(itemClass);
            Dao<T, String> itemDao = helper.getDao(itemClass);

            // Cleared only after the query succeeds, so a helper or query failure keeps the current
            // items. Items held only in memory are dropped.
            List<T> itemResultList = itemDao.queryForAll();
            itemList.clear();
            for (T item : itemResultList) {
                itemList.put(item.entityId, item);
            }

            // Listeners are notified once, after the whole reload.
            Profile.onProfileListUpdated(this);
        } catch (SQLException ex) {
            Logger.log(TAG, 40, ex.toString());
        }
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * does nothing in the base list; subclasses may override it.
     * 
     * @param overwrite
     */
    public void download(boolean overwrite) {

    }

    /**
     * adds profile item to the profile item list.
     * 
     * @param item
     */
    public void add(Item item) {
        add(item, false);
    }

    /**
     * add including or excluding create signals. the create signal is only left unsent if
     * sendCreateSignal is true and mode is MODE_SERVICE_PUSH or MODE_SERVICE_HYBRID; otherwise it
     * is marked as sent
     * 
     * @param item
     * @param sendCreateSignal
     */
    public void add(Item item, boolean sendCreateSignal) {

        if (sendCreateSignal && (mode == MODE_SERVICE_PUSH || mode == MODE_SERVICE_HYBRID)) {
            item.createSignalSent = false;
        } else {
            item.createSignalSent = true;
        }

        // if our mode is to write to local storage, then get the item into persistant
        // storage
        if (mode != MODE_IGNORE) {
            // whenever an item is added it is kept in persistent storage
            item.persist = true;
            // update() persists the item and notifies listeners before the item is in this map. In
            // MODE_IGNORE, the item skips update() and only enters the map and the profile below.
            item.update();
        }

        // Keyed by entityId, so an item with the same id replaces the earlier one. A null entityId
        // throws NullPointerException from ConcurrentHashMap.
        itemList.put(item.entityId, (T) item);

        Profile.addItem(item);
    }

    public List<T> getItems() {
        return getItems(true);
    }

    /**
     * Get items, optionally sorted
     * @param sort
     */
    public List<T> getItems(boolean sort) {
        // Sorting works on a copy, so the map is untouched.
        List<T> itemSort = new ArrayList<T>(itemList.values());
        if (sort) {
            Collections.sort(itemSort, CreatedByComparator);
        }
        return itemSort;
    }

    public int size() {
        return itemList.size();
    }

    /**
     * clears our profile items
     * 
     * note: only clears our list, does not delete from local store
     */
    public void clear() {
        itemList.clear();
    }

    /**
     * get profile item list-entries created strictly between two dates
     * 
     * @param startDate
     * @param endDate
     */
    public Collection<T> byDate(final Date startDate, final Date endDate) {
        Predicate<T> predicate = new Predicate<T>() {
            @Override
            public boolean apply(T item) {
                // skip if no create date
                if (item.createdAt == null) {
                    return false;
                }

                // Both bounds are strict: an item created exactly at startDate or endDate is
                // excluded.
                return item.createdAt.after(startDate) && item.createdAt.before(endDate);
            }
        };

        return CollectionsExt.filter(itemList.values(), predicate);
    }

    /**
     * retrieve all profile items with matching key-value pair.
     * 
     * @param key
     * @param value
     */
    public Collection<T> byAnnotation(final String key, final Object value) {
        Predicate<T> predicate = new Predicate<T>() {
            @Override
            public boolean apply(T item) {
                // A null value never matches, since the stored value's equals(null) is false.
                return item.hasMatchingAnnotation(key, value);
            }
        };

        return CollectionsExt.filter(itemList.values(), predicate);
    }

    /**
     * get profile entires matching a set of annotations. returns a profile item if it
     * has _any_ of the annotations in given map
     * 
     * @param byAnnotations
     */
    public Collection<T> byAnnotations(final Map<String, Object> byAnnotations) {
        Predicate<T> predicate = new Predicate<T>() {
            @Override
            public boolean apply(T item) {
                // loop through it until we find at least one
                Set<Map.Entry<String, Object>> annotations = byAnnotations.entrySet();
                // An empty map matches no item.
                for (Map.Entry<String, Object> annotation : annotations) {
                    if (item.hasMatchingAnnotation(annotation)) {
                        return true;
                    }
                }
                return false;
            }
        };

        return CollectionsExt.filter(itemList.values(), predicate);
    }

    /**
     * retrieve a profile item matching a particular entity
     * 
     * @param entityId
     */
    public T byEntityId(String entityId) {
        if (TextUtils.isEmpty(entityId)) {
            return null;
        }

        // Returns the first match from a sorted copy. Because the map is keyed by entityId, at
        // most one item normally matches.
        for (T item : getItems(true)) {
            if (entityId.equals(item.entityId)) {
                return item;
            }
        }
        return null;
    }
    
    
    public Comparator<T> CreatedByComparator = new Comparator<T>() {

        @Override
        public int compare(T object1, T object2) {
            Date time1 = object1.createdAt;
            Date time2 = object2.createdAt;

            // items without a creation date are treated as greater
            if (time1 == null || time2 == null) {
                return time1 == time2 ? 0 : (time1 == null ? 1 : -1);
            }

            // newest first
            return time2.compareTo(time1);
        }
    };

}
