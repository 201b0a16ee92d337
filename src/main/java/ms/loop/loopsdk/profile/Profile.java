/*
 * A process-wide registry of profile items keyed by entityId, plus listeners keyed by a name
 * string or "*". Update events find the listeners whose key equals the item's or list's getName(),
 * or is "*", and run each callback on AsyncTask's executor rather than on the caller's thread.
 * Items and listeners live in static maps, so initialize and reset drop every registration made
 * before them.
 */
package ms.loop.loopsdk.profile;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ms.loop.loopsdk.util.ItemNotFoundException;
import ms.loop.loopsdk.util.LoopError;

public class Profile {
    /**
     * ConcurrentHashMap rejects null keys, which is why hasItem and addItem check for an empty id
     * first.
     */
    private static final ConcurrentHashMap<String, Item> allItems = new ConcurrentHashMap<>();
    /**
     * The dispatch methods compare keys with getName() results and "*"; each value is a
     * synchronized list that can hold the same listener more than once.
     */
    private static final Map<String, List<IProfileListener>> profileListeners = Collections.synchronizedMap(
            new HashMap<String, List<IProfileListener>>());

    private Profile() {
    }

    public static void initialize()
    {
        allItems.clear();
        profileListeners.clear();
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
     * caller assigns the result; an empty or unknown id throws ItemNotFoundException.
     */
    public static <T extends Item> T getItemByEntityId(String entityId) throws ItemNotFoundException
    {
        if (hasItem(entityId)) {
            return (T)allItems.get(entityId);
        }

        throw new ItemNotFoundException("unable to find item with entityId: " + entityId);
    }

    public static boolean hasItem(String entityId) {
        // The empty check comes first because ConcurrentHashMap.containsKey throws on null.
        return !TextUtils.isEmpty(entityId) && allItems.containsKey(entityId);
    }

    /**
     * Same effect as initialize.
     */
    public static void reset()
    {
        allItems.clear();
        profileListeners.clear();
    }

    public static void addItem(Item item) {
        // Items without an entityId are ignored; an item whose id is already present replaces the
        // stored one.
        if (item != null && !TextUtils.isEmpty(item.entityId)) {
            allItems.put(item.entityId, item);
        }
    }

    public static void deleteItem(Item item) {
        if (item != null) {
            allItems.remove(item.entityId);
        }
    }

    /**
     * A listener added twice is called twice per event, and one registered under both a name and
     * "*" also gets two calls for that name.
     */
    public static void registerListener(String entityId, IProfileListener listener) {
        if (TextUtils.isEmpty(entityId)) {
            return;
        }

        if (profileListeners.containsKey(entityId)) {
            List<IProfileListener> listeners = profileListeners.get(entityId);
            listeners.add(listener);
        } else {
            List<IProfileListener> listeners = Collections.synchronizedList(new ArrayList<IProfileListener>());
            listeners.add(listener);
            profileListeners.put(entityId, listeners);
        }
    }

    /**
     * Removes every registration of this exact instance, compared with ==, under the key; the key
     * stays in the map even when its list becomes empty.
     */
    public static void deregisterListener(String entityId, IProfileListener listener) {
        if (TextUtils.isEmpty(entityId)) {
            return;
        }

        List<IProfileListener> listeners = profileListeners.get(entityId);
        if (listeners == null) {
            return;
        }
        Iterator<IProfileListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            IProfileListener existingListener = iter.next();
            if (existingListener == listener) {
                iter.remove();
            }
        }
    }

    public static void onProfileUpdated(final Item item) {
        onProfileUpdated(item, null);
    }

    /**
     * With a non-null error, matching listeners get onProfileUpdateFailed instead of the item.
     * Each callback runs in its own Runnable, so a listener that throws does not affect the loop
     * that queues the rest.
     */
    public static void onProfileUpdated(final Item item, final LoopError error)
    {
        if (profileListeners.size() > 0) {
            // Copies are taken under the collections' locks, so a listener registering or
            // deregistering on another thread does not break the iteration.
            for (String s : new ArrayList<>(profileListeners.keySet())) {
                if (s.equals(item.getName()) || s.equals("*")) {
                    for(final IProfileListener listener : new ArrayList<>(profileListeners.get(s)))
                    {
                        // item and error are final captures, so a callback that runs later still
                        // sees the values from this call.
                        AsyncTask.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(error == null)
                                {
                                    listener.onProfileItemUpdated(item);
                                }
                                else
                                {
                                    listener.onProfileUpdateFailed(error);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public static void onProfileListUpdated(final ItemList itemList)
    {
        onProfileListUpdated(itemList, null);
    }

    /**
     * Works like onProfileUpdated, but matches on itemList.getName() and calls
     * onProfileListUpdated on success.
     */
    public static void onProfileListUpdated(final ItemList itemList, final LoopError error)
    {
        if (profileListeners.size() > 0) {
            // Copies are taken under the collections' locks, so a listener registering or
            // deregistering on another thread does not break the iteration.
            for (String s : new ArrayList<>(profileListeners.keySet())) {
                if (s.equals(itemList.getName()) || s.equals("*")) {
                    for(final IProfileListener listener : new ArrayList<>(profileListeners.get(s)))
                    {
                        AsyncTask.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(error == null)
                                {
                                    listener.onProfileListUpdated(itemList);
                                }
                                else
                                {
                                    listener.onProfileUpdateFailed(error);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
