/*
 * Checks Profile downloads end to end against the fake server: an uploaded known location comes
 * back in a Locations list, a stopped server leads to a LoopError callback, and a test signal
 * leads to test items coming back. Every callback from listener() is appended to calls in arrival
 * order, and the tests wait on that list.
 */
package ms.loop.loopsdk.profile;

import android.location.Location;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.processors.KnownLocationProcessor;
import ms.loop.loopsdk.providers.LoopLocation;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.util.LoopError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class DownloadTest extends SdkTestCase {
    /**
     * A copy-on-write list, because callbacks add to it while await reads it.
     */
    private final List<Object> calls = new CopyOnWriteArrayList<>();

    @Test
    public void uploadedKnownLocationComesBack() {
        initializeSdk();
        new KnownLocationProcessor().initialize();
        KnownLocation uploaded = new KnownLocation(loopLocation(47.6205, -122.3493));
        uploaded.labels.add("home", 0.5);
        // The create signal is uploaded by forceSync, and the wait on the server makes sure it is
        // there before downloading.
        uploaded.sendCreateSignal();
        LoopSDK.forceSync();
        await(() -> serverSignatures().size() == 1);

        Locations locations = new Locations(KnownLocation.class, ItemList.MODE_LOCAL);
        Profile.registerListener("Locations", listener());
        locations.download(true);

        await(() -> calls.contains(locations));
        KnownLocation downloaded = locations.byEntityId(uploaded.entityId);
        assertNotNull(downloaded);
        // The latitude sent as 47.6205 is expected back as 47.620, with a 150 m radius.
        assertEquals(47.620, downloaded.latDegrees, 1e-9);
        assertEquals(150.0, downloaded.radiusMeters, 1e-9);
    }

    @Test
    public void failedDownloadReachesListener() {
        initializeSdk();
        // With the server stopped the download fails, and the first callback must be the error.
        server.stop();
        Profile.registerListener("Locations", listener());

        new Locations(KnownLocation.class, ItemList.MODE_LOCAL).download(false);

        await(() -> !calls.isEmpty());
        assertEquals(LoopError.class, calls.get(0).getClass());
    }

    @Test
    public void testItemsComeBack() {
        initializeSdk();
        LoopSDK.createTestSignal();
        await(() -> serverSignatures().size() == 1);
        Profile.registerListener("LoopTestItem", listener());
        Profile.registerListener("LoopTestList", listener());

        new LoopTestList(LoopTestItem.class, ItemList.MODE_LOCAL).download(false);

        // Two calls are expected, one for each listener; the item comes first and its entityId is
        // the user id followed by "/test/0".
        await(() -> calls.size() == 2);
        LoopTestItem item = (LoopTestItem) calls.get(0);
        assertEquals(LoopSDK.userId + "/test/0", item.entityId);
        assertNotNull(item.createdAt);
    }

    private IProfileListener listener() {
        return new IProfileListener() {
            @Override
            public void onProfileItemUpdated(Item item) {
                calls.add(item);
            }

            @Override
            public void onProfileListUpdated(ItemList list) {
                calls.add(list);
            }

            @Override
            public void onProfileUpdateFailed(LoopError error) {
                calls.add(error);
            }
        };
    }

    /**
     * Builds a LoopLocation from a signal that carries only a location with these coordinates.
     */
    private static LoopLocation loopLocation(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Signal signal = new Signal();
        signal.addLocation(location);
        return new LoopLocation(signal);
    }
}
