package ms.loop.example;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.core.TestSignalGenerator;
import ms.loop.loopsdk.signal.SyncAlarmBroadcastReceiver;
import ms.loop.stubs.StubLoopServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: a stub server, a device for the app and a short drive fed to it as GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRunner {
    private static final String FIX = "/loop/runtime|/location/fix|device.provider";
    private static final String DRIVE = "/loop/inference|/drive/update|device.processor";
    private static final String TRIP = "/loop/inference|/trip/update|device.processor";
    private static final long MINUTE = 60000L;
    private static StubLoopServer server;
    private ExampleApplication app;

    /* Runs in Robolectric's sandbox before it creates the application, whose onCreate initializes the SDK. */
    @BeforeClass
    public static void prepareDevice() throws Exception {
        server = new StubLoopServer();
        ExampleApplication.serverUrl = server.getUrl();
        // Robolectric keeps settings in memory, so they can be set before any ContentResolver exists.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "0e1d2c3b4a596877");
        System.out.println("[host] stub server at " + server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void shortDriveReachesServer() throws Exception {
        app = (ExampleApplication) RuntimeEnvironment.getApplication();
        // startService only recorded the intent: run the service it asked for.
        Robolectric.buildService(LoopServiceManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await("onInitialized", () -> app.initialized);
        System.out.println("[host] registered and logged in: user " + LoopSDK.userId + ", device " + LoopSDK.deviceId
                + ", token " + LoopSDK.userToken);

        long start = System.currentTimeMillis() - 60 * MINUTE;
        double lat = 47.6000, lon = -122.3300;
        for (int minute = 0; minute < 8; minute++) {     // driving north, ~900 m a minute
            fix(start, minute, lat + minute * 0.0081, lon, 15f);
        }
        for (int minute = 8; minute < 12; minute++) {    // stopped at the last position
            fix(start, minute, lat + 7 * 0.0081, lon, 0f);
        }
        fix(start, 28, lat + 0.1, lon + 0.05, 0f);      // 17 minutes later elsewhere: the trip is over
        await("drive and trip updates", () -> app.seen.contains(DRIVE) && app.seen.contains(TRIP));

        fire(TestSignalGenerator.class);
        fire(SyncAlarmBroadcastReceiver.class);
        await("upload", () -> serverCounts().containsKey(DRIVE) && serverCounts().containsKey(TRIP)
                && serverCounts().containsKey("/system|/test|manual/user"));

        System.out.println("[host] server holds for user " + LoopSDK.userId + ":");
        serverCounts().forEach((signature, count) -> System.out.println("[host]   " + count + " x " + signature));
        assertTrue(serverCounts().containsKey(DRIVE) && serverCounts().containsKey(TRIP));
    }

    /** Simulates a GPS fix and waits until the app's listener got it, so the processors are done with it. */
    private void fix(long start, int minute, double lat, double lon, float speed) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10f);
        location.setSpeed(speed);
        location.setTime(start + minute * MINUTE);
        location.setElapsedRealtimeNanos(minute * MINUTE * 1000000L);
        long before = app.seen.stream().filter(FIX::equals).count();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        await("fix at minute " + minute, () -> app.seen.stream().filter(FIX::equals).count() > before);
    }

    /** Fires the scheduled alarm of that receiver as AlarmManager would when it is due. */
    private void fire(Class<?> receiver) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                System.out.println("[host] firing alarm of " + receiver.getSimpleName());
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no alarm scheduled for " + receiver.getName());
    }

    private Map<String, Integer> serverCounts() {
        Map<String, Integer> counts = new TreeMap<>();
        for (JSONObject signal : server.getSignals(LoopSDK.userId)) {
            counts.merge(signal.optString("namespace") + "|" + signal.optString("name") + "|" + signal.optString("method"), 1, Integer::sum);
        }
        return counts;
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
