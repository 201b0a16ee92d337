/*
 * Checks an Item's life cycle and its annotations: storing, updating and deleting a persisted
 * item, annotation lookups, a single create signal, and listeners keyed by class name. Storage is
 * read back through ItemDatabaseHelper's DAO, and upload is checked through forceSync and the fake
 * server.
 */
package ms.loop.loopsdk.profile;

import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.LoopError;
import ms.loop.loopsdk.util.PropertyNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ItemTest extends SdkTestCase {

    @Test
    public void storedItemKeepsAnnotationsAndSendsThemOnUpdate() throws Exception {
        initializeSdk();
        Item item = new Item();
        // With persist set, create stores the item and registers it with Profile.
        item.persist = true;
        item.create();
        assertTrue(Profile.hasItem(item.entityId));

        item.addAnnotation("mode", "car");
        item.addAnnotation("passengers", 2);
        // The stored copy read from the DAO already has the annotations, so addAnnotation writes
        // them through.
        Item stored = dao().queryForId(item.entityId);
        assertEquals("car", stored.getAnnotation("mode"));
        assertTrue(stored.hasMatchingAnnotation("passengers", 2));
        // Integer 2 matches but Long 2 does not, so the annotation check depends on the value's
        // type.
        assertFalse(stored.hasMatchingAnnotation("passengers", 2L));

        // Update followed by forceSync uploads an annotate signal whose payload holds the
        // annotations.
        item.update();
        LoopSDK.forceSync();
        await(() -> serverSignatures().contains("/loop/inference|/profile/annotate|manual.user"));
        JSONObject annotations = server.getSignals(LoopSDK.userId).get(0).getJSONObject("payload").getJSONObject("annotations");
        assertEquals("car", annotations.getString("mode"));

        item.delete();
        assertNull(dao().queryForId(item.entityId));
        assertFalse(Profile.hasItem(item.entityId));
    }

    @Test
    public void missingAnnotationThrows() {
        Item item = new Item();
        // An empty key and a null value are both offered; reading the null-valued key throws, and
        // the empty key is not present.
        item.createAnnotations(new JSONObject());
        item.addAnnotation("", "ignored");
        item.addAnnotation("empty", null);
        try {
            item.getAnnotation("empty");
            fail();
        } catch (PropertyNotFoundException expected) {
            assertFalse(item.hasAnnotation(""));
        }
    }

    @Test
    public void createSignalIsSentOnce() {
        LoopSDK.applicationContext = app;
        // Mode 20 sends the create signal to the queue, so counting queued signals shows how often
        // it was sent.
        SignalConfig.add("test", "/loop/inference", "item", "*", 20);
        Item item = new Item();
        item.persist = true;
        item.create();

        item.sendCreateSignal();
        item.sendCreateSignal();

        assertEquals("[/loop/inference|item|device.processor]", signatures(queued()).toString());
    }

    @Test
    public void listenersAreCalledUntilDeregistered() {
        LoopSDK.applicationContext = app;
        final List<String> calls = new CopyOnWriteArrayList<>();
        IProfileListener listener = new IProfileListener() {
            @Override
            public void onProfileItemUpdated(Item item) {
                calls.add(item.entityId);
            }

            @Override
            public void onProfileListUpdated(ItemList list) {
                calls.add(list.getName());
            }

            @Override
            public void onProfileUpdateFailed(LoopError error) {
                calls.add("failed");
            }
        };
        // Listeners are keyed by class name: this one gets Item and Drive updates.
        Profile.registerListener("Item", listener);
        Profile.registerListener("Drive", listener);
        Item item = new Item();

        item.update();
        await(() -> calls.size() == 1);
        assertEquals(item.entityId, calls.get(0));

        // After deregistering from "Item", the second item update is not recorded, while the
        // drive's update still is.
        Profile.deregisterListener("Item", listener);
        item.update();
        Drive drive = new Drive();
        drive.update();
        await(() -> calls.size() == 2);
        assertEquals(drive.entityId, calls.get(1));
    }

    /**
     * The ORMLite DAO for Item rows, keyed by entityId.
     */
    private static Dao<Item, String> dao() throws Exception {
        return ItemDatabaseHelper.getHelper(Item.class).getDao(Item.class);
    }
}
