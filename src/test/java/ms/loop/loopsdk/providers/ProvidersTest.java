/*
 * Tests the location and device providers against Robolectric's location manager: each simulated
 * fix is turned into signals that reach the recorder listener, motion tracking adds start and stop
 * signals, a provider turned off reaches the app, and the device provider's signal reaches the
 * server. fix moves the main looper's clock forward a minute before each location and runs the
 * looper afterward, so the provider's handlers have run when the test waits.
 */
package ms.loop.loopsdk.providers;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.signal.Signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProvidersTest extends SdkTestCase {
    private ShadowLocationManager locations;
    private final Recorder recorder = new Recorder();

    @Before
    public void grantLocation() {
        // Permissions are granted before any provider starts, and the recorder is registered
        // before any signal can arrive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        LoopSDK.registerSignalListener("recorder", recorder);
    }

    @Test
    public void fixBecomesLocationSignal() {
        LoopSDK.applicationContext = app;
        // The number is the send mode for the provider's signals; with 10 they reach listeners,
        // while the device test's 30 also sends them to the server.
        LoopServiceManager.startLocationProvider(10);

        fix(47.6205, -122.3493, 0f, 1450000000000L);

        await(() -> recorder.signals.size() == 1);
        Signal signal = recorder.signals.get(0);
        assertEquals("/loop/runtime|/location/fix", signal.getSignatureWithoutMethod());
        assertEquals(47.6205, signal.safeGetDouble("latDegrees"), 1e-9);
        assertEquals(-122.3493, signal.safeGetDouble("longDegrees"), 1e-9);
        // A fix with speed 0 is labeled "still".
        assertEquals("still", signal.safeGetString("activityType"));
        assertEquals(1450000000000L, new LoopLocation(signal).getTime());
    }

    @Test
    public void motionTrackingGivesOneStartAndOneStop() {
        LoopSDK.applicationContext = app;
        LoopServiceManager.startLocationProvider(10);
        LoopLocationProvider.setMotionTracking(true);

        // With speeds 0, 15, 1.2, 0, 0, the seven expected signals are: fix, fix at 15, start
        // labeled "driving", fix at 1.2 labeled "walking", fix at 0, stop, and the last fix with
        // no further event.
        float[] speeds = {0f, 15f, 1.2f, 0f, 0f};
        for (int i = 0; i < speeds.length; i++) {
            fix(47.62 + i * 0.001, -122.35, speeds[i], 1450000000000L + i * 60000L);
        }

        await(() -> recorder.signals.size() == 7);
        assertEquals("[/location/fix, /location/fix, /location/motion/start, /location/fix, /location/fix, "
                + "/location/motion/stop, /location/fix]", names().toString());
        assertEquals("driving", recorder.signals.get(2).safeGetString("activityType"));
        assertEquals("walking", recorder.signals.get(3).safeGetString("activityType"));
    }

    @Test
    public void providerStatusReachesApp() {
        initializeSdk();
        LoopServiceManager.startLocationProvider(10);

        // Turning off GPS in the shadow and running the looper should make the app record "gps
        // disabled".
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        await(() -> app.callbacks.contains("gps disabled"));
    }

    @Test
    public void deviceSignalIsProcessedWithItsSendMode() {
        initializeSdk();

        LoopServiceManager.startDeviceProvider(30);

        await(() -> recorder.signals.size() == 1 && serverSignatures().size() == 1);
        Signal signal = recorder.signals.get(0);
        assertEquals("/loop/runtime|/device/info", signal.getSignatureWithoutMethod());
        assertEquals(Build.MODEL, signal.safeGetString("model"));
        assertEquals(LoopSDK.clientId, signal.safeGetString("clientId"));
        assertTrue(serverSignatures().get(0).startsWith("/loop/runtime|/device/info|"));
    }

    /**
     * A GPS fix a minute after the previous one, as a device delivers it.
     */
    private void fix(double latitude, double longitude, float speed, long time) {
        // Moving the clock forward a minute gives each fix a later elapsed realtime, read back
        // from SystemClock below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setSpeed(speed);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signal names in the order the recorder received them.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Signal signal : recorder.signals) {
            names.add(signal.name);
        }
        return names;
    }
}
