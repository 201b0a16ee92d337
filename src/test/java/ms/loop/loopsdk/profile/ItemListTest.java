/*
 * Checks ItemList storage, lookups and ordering, plus the Drives transport-mode filter. Items are
 * built from JSON with fixed creation times, so the order and the date ranges can be checked
 * exactly; MODE_LOCAL lists write to storage and can be reloaded, while MODE_IGNORE lists keep
 * items in memory only.
 */
package ms.loop.loopsdk.profile;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.util.LoopDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ItemListTest extends SdkTestCase {

    @Test
    public void storedItemsAreFilteredAndSortedNewestFirst() throws Exception {
        LoopSDK.applicationContext = app;
        ItemList<Item> list = new ItemList<>(Item.class, ItemList.MODE_LOCAL);
        Item oldest = item(1000, "mode", "walk");
        Item middle = item(2000, "mode", "car");
        Item newest = item(3000, "seats", 4);
        // Items are added out of order, and clear empties only the in-memory list, so load has to
        // read all three back and sort them newest first.
        list.add(middle);
        list.add(oldest);
        list.add(newest);

        list.clear();
        assertEquals(0, list.size());
        list.load();
        assertEquals(3, list.size());
        assertEquals(newest.entityId, list.getItems().get(0).entityId);
        assertEquals(oldest.entityId, list.getItems().get(2).entityId);

        // Of items at 1000, 2000 and 3000 ms, only the one at 2000 is returned, so both ends of
        // the range are left out.
        assertEquals(middle.entityId, list.byDate(new Date(1000), new Date(3000)).iterator().next().entityId);
        assertEquals(1, list.byDate(new Date(1000), new Date(3000)).size());
        assertEquals(oldest.entityId, list.byAnnotation("mode", "walk").iterator().next().entityId);
        // An item matches if it has any of these pairs: middle has mode car and newest has seats
        // 4, while oldest has neither.
        Map<String, Object> carOrSeats = new HashMap<>();
        carOrSeats.put("mode", "car");
        carOrSeats.put("seats", 4);
        assertEquals(2, list.byAnnotations(carOrSeats).size());
        assertFalse(list.byAnnotations(carOrSeats).contains(list.byEntityId(oldest.entityId)));
        // An empty map matches nothing, and an empty entity id finds no item.
        assertTrue(list.byAnnotations(Collections.<String, Object>emptyMap()).isEmpty());
        assertEquals(newest.entityId, list.byEntityId(newest.entityId).entityId);
        assertNull(list.byEntityId(""));
    }

    @Test
    public void itemsWithoutCreationDateSortLastWhateverTheirPlace() throws Exception {
        ItemList<Item> list = new ItemList<>(Item.class, ItemList.MODE_IGNORE);
        Item dated = item(1000, "mode", "walk");
        Item undated = new Item();
        undated.createdAt = null;
        List<Item> items = new ArrayList<>(Arrays.asList(undated, dated));

        // The undated item starts first in the list but ends up after the dated one, and compares
        // equal to itself.
        Collections.sort(items, list.CreatedByComparator);
        assertEquals(Arrays.asList(dated, undated), items);
        assertEquals(0, list.CreatedByComparator.compare(undated, undated));
    }

    @Test
    public void ignoredListKeepsItemsOutOfStorage() {
        LoopSDK.applicationContext = app;
        ItemList<Item> list = new ItemList<>(Item.class, ItemList.MODE_IGNORE);
        Item item = new Item();
        // Adding with true marks the create signal as sent, yet nothing is written, so a fresh
        // local list loads 0 items.
        list.add(item, true);

        assertTrue(item.createSignalSent);
        list.load();
        assertEquals(1, list.size());
        assertEquals(0, countStored());
    }

    @Test
    public void drivesFilterByTransportMode() {
        LoopSDK.applicationContext = app;
        Drives drives = new Drives(Drive.class, ItemList.MODE_LOCAL);
        Drive car = new Drive();
        car.transportMode = "driving";
        // This drive never gets a transport mode, so it matches neither "driving" nor null.
        Drive unknown = new Drive();
        drives.add(car);
        drives.add(unknown);

        List<Drive> driving = new ArrayList<>(drives.byTransportMode("driving"));
        assertEquals(1, driving.size());
        assertEquals(car.entityId, driving.get(0).entityId);
        assertTrue(drives.byTransportMode(null).isEmpty());
    }

    /**
     * Counts the Item rows in storage by loading a fresh local list.
     */
    private static int countStored() {
        ItemList<Item> stored = new ItemList<>(Item.class, ItemList.MODE_LOCAL);
        stored.load();
        return stored.size();
    }

    /**
     * The entityId "item-" plus the time keeps each item distinct, and createdAt goes through
     * LoopDate's string form so the JSON constructor parses it.
     */
    private static Item item(long createdAt, String key, Object value) throws Exception {
        JSONObject json = new JSONObject();
        json.put("entityId", "item-" + createdAt);
        json.put("createdAt", LoopDate.dateToString(new Date(createdAt)));
        json.put("annotations", new JSONObject().put(key, value));
        return new Item(json);
    }
}
