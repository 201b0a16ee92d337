/*
 * Drives DriveProcessor, TripProcessor and KnownLocationProcessor with location signals built as
 * the provider would send them, then reads the stored Drive, Trip and KnownLocation rows through
 * ORMLite and checks the inference signals left in the queue. send processes one signal and blocks
 * until the recorder processor added by startProcessor has seen it; since that recorder is
 * registered after the processor under test, each step's effects exist before the next signal is
 * sent.
 */
package ms.loop.loopsdk.processors;

import android.location.Location;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.core.ISignalProcessor;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.profile.Drive;
import ms.loop.loopsdk.profile.GeospatialPoint;
import ms.loop.loopsdk.profile.ItemDatabaseHelper;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.profile.Trip;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Location signals go through LoopSDK.processSignal as the location provider sends them.
 */
public class ProcessorsTest extends SdkTestCase {
    /**
     * START is the base time of every fix, and fix times are built as START plus whole minutes.
     */
    private static final long START = 1450000000000L;
    private static final long MINUTE = 60000L;
    private static final double LAT = 47.6205;
    private static final double LON = -122.3493;
    /* about 400 m of latitude */
    private static final double STEP = 0.0036;

    private final Recorder processed = new Recorder();
    /**
     * The number of signals sent so far, which send compares with the recorder's count to know
     * when to stop waiting.
     */
    private int sent = 0;

    @Before
    public void routeLocationSignals() {
        LoopSDK.applicationContext = app;
        // Location signals in the SDK namespace get a mode-10 rule, which lets them reach the
        // processors.
        SignalConfig.add("test", LoopSDK.LOOP_SDK_NAMESPACE, "/location/*", "*", 10);
    }

    @Test
    public void longDriveIsStoredAndSentOnce() throws Exception {
        startProcessor(new DriveProcessor());
        // Seven driving fixes one STEP apart cover six steps, about 2.4 km, in six minutes.
        for (int i = 0; i < 7; i++) {
            send("/location/fix", LAT + i * STEP, LON, "driving", START + i * MINUTE);
        }
        // Five still fixes at the last point, one a minute, end the drive.
        for (int i = 0; i < 5; i++) {
            send("/location/fix", LAT + 6 * STEP, LON, "still", START + (7 + i) * MINUTE);
        }

        List<Drive> drives = stored(Drive.class);
        assertEquals(1, drives.size());
        assertTrue(drives.get(0).createSignalSent);
        // Exactly one drive update in the queue shows the create signal went out once.
        assertEquals("[/loop/inference|/drive/update|device.processor]", signatures(queued()).toString());
    }

    @Test
    public void shortDriveIsDeletedWithoutSignal() throws Exception {
        DriveProcessor processor = startProcessor(new DriveProcessor());
        // about 100 m in all
        send("/location/fix", LAT, LON, "driving", START);
        // The fix a quarter STEP away moves the drive only about 100 m.
        send("/location/fix", LAT + STEP / 4, LON, "driving", START + MINUTE);
        for (int i = 0; i < 4; i++) {
            send("/location/fix", LAT + STEP / 4, LON, "still", START + (2 + i) * MINUTE);
        }
        // The short drive is still stored until reset, which deletes it and queues nothing.
        assertEquals(1, stored(Drive.class).size());

        processor.reset();

        assertEquals(0, stored(Drive.class).size());
        assertTrue(queued().isEmpty());
    }

    @Test
    public void motionStopEndsDrive() throws Exception {
        startProcessor(new DriveProcessor());
        for (int i = 0; i < 3; i++) {
            send("/location/fix", LAT + i * STEP, LON, "driving", START + i * MINUTE);
        }
        // A motion stop 30 s after the third minute, at a fourth point, sets the drive's end time
        // and last path point, while its transport mode stays "driving" even though this signal
        // says "still".
        send("/location/motion/stop", LAT + 3 * STEP, LON, "still", START + 3 * MINUTE + 30000L);

        Drive drive = stored(Drive.class).get(0);
        assertEquals(START + 3 * MINUTE + 30000L, drive.endedAt.getTime());
        GeospatialPoint end = drive.path.points.get(drive.path.size() - 1);
        assertEquals(LAT + 3 * STEP, end.latDegrees, 1e-9);
        assertEquals("driving", drive.transportMode);
    }

    @Test
    public void tripIsSentWhenLaterFixIsNoLongerRecent() throws Exception {
        startProcessor(new TripProcessor());
        // Four walking fixes at 0, 5, 10 and 15 minutes send no trip.
        for (int i = 0; i < 4; i++) {
            send("/location/fix", LAT + i * STEP, LON, "walking", START + i * 5 * MINUTE);
        }
        assertTrue(queued().isEmpty());

        // The next fix comes 30 minutes after the last one, which makes the trip be sent, and two
        // Trip rows are then stored.
        send("/location/fix", LAT + 4 * STEP, LON, "walking", START + 45 * MINUTE);

        assertEquals("[/loop/inference|/trip/update|device.processor]", signatures(queued()).toString());
        assertEquals(2, stored(Trip.class).size());
    }

    @Test
    public void nightStayMakesHomeAndFixesEnterAndExit() throws Exception {
        startProcessor(new KnownLocationProcessor());
        Calendar evening = Calendar.getInstance();
        // A stop at 21:00 followed by a start ten hours later, at 07:00, is the night stay
        // expected to make a "home" location with one visit.
        evening.set(2016, Calendar.MARCH, 1, 21, 0, 0);
        long stop = evening.getTimeInMillis();

        send("/location/motion/stop", LAT, LON, "still", stop);
        send("/location/motion/start", LAT, LON, "walking", stop + 10 * 60 * MINUTE);

        KnownLocation home = stored(KnownLocation.class).get(0);
        assertEquals(KnownLocation.createEntityId(LAT, LON), home.entityId);
        assertEquals("home", home.labels.getLabels().get(0).name);
        assertEquals(1, home.visits.size());
        assertEquals("[/loop/inference|/location/update|device.processor]", signatures(queued()).toString());

        // A fix and a motion stop at the same point, then a driving fix six STEPs away, are
        // expected to queue an enter and then an exit after the earlier update.
        send("/location/fix", LAT, LON, "still", stop + 11 * 60 * MINUTE);
        send("/location/motion/stop", LAT, LON, "still", stop + 12 * 60 * MINUTE);
        send("/location/fix", LAT + 6 * STEP, LON, "driving", stop + 13 * 60 * MINUTE);

        await(() -> queued().size() == 3);
        assertEquals("[/loop/inference|/location/update|device.processor, /loop/inference|/location/enter|device.processor, "
                + "/loop/inference|/location/exit|device.processor]", signatures(queued()).toString());
    }

    private <T extends ISignalProcessor> T startProcessor(T processor) {
        processor.initialize();
        // registered after the processor under test, so it is called after it for each signal
        LoopSDK.registerSignalProcessor("recorder", "/loop/runtime|/location/*|*", new ISignalProcessor() {
            @Override
            public void initialize() {
            }

            @Override
            public void processSignal(Signal signal) {
                processed.onSignal(signal);
            }

            @Override
            public void reset() {
            }
        });
        return processor;
    }

    /**
     * A location signal as the location provider makes it, processed before this returns.
     */
    private void send(String name, double latitude, double longitude, String activityType, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(time);
        Signal signal = new Signal();
        signal.initialize(name, "device.provider");
        signal.addLocation(location);
        signal.put("activityType", activityType);
        LoopSDK.processSignal(signal);
        // The expected count is fixed before waiting, so the wait ends once the recorder has seen
        // this very signal.
        final int count = ++sent;
        await(() -> processed.signals.size() == count);
    }

    /**
     * Reads every stored row of the class through the DAO that ItemDatabaseHelper gives for it.
     */
    private static <T> List<T> stored(Class<T> itemClass) throws Exception {
        Dao<T, String> dao = ItemDatabaseHelper.getHelper(itemClass).getDao(itemClass);
        return dao.queryForAll();
    }
}
