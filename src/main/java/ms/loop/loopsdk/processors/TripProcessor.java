/*
 * Turns runtime location fixes and motion start/stop signals into Trip records, holding the one in
 * progress in a static field. getActiveTrip returns the held trip or the latest stored one, and a
 * trip that isRecent rejects is finished by emitting its create signal if valid or deleting it
 * otherwise. A fix or motion start always leaves a trip active: with none available a new one is
 * started from the signal, otherwise a waypoint is added. A motion stop only ends an existing
 * trip. reset emits the held trip when valid and then clears the field in every case.
 */
package ms.loop.loopsdk.processors;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ms.loop.loopsdk.core.ISignalProcessor;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.profile.ItemDatabaseHelper;
import ms.loop.loopsdk.profile.Trip;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.Logger;

public class TripProcessor implements ISignalProcessor {
    private static final String TAG = TripProcessor.class.getSimpleName();
    private static final String PROCESSOR_NAME = "device.processor.trip";
    private static final String METHOD = "device.processor";
    private static final String SIGNAL_TRIP_UPDATE = "/trip/update";
    private static final String NAMESPACE = "/loop/inference";

    /**
     * Public tunables.
     */
    public static double AVERAGE_DRIVING_SPEED_THRESHOLD_KPH = 215.0;
    /**
     * Computed once at class load: 215 * 1000 / 3600 ≈ 59.72 m/s. Changing the KPH value later
     * does not update this field.
     */
    public static double AVERAGE_DRIVING_SPEED_THRESHOLD_MPS = AVERAGE_DRIVING_SPEED_THRESHOLD_KPH * 1000 / 3600;
    public static double ONFOOT_TO_DRIVING_LOOKBACK_TIME_MINUTES = 3.5;
    public static double OFFSET_METERS_EXIT = 150.0;
    public static double OFFSET_METERS_MOTION = 500.0;

    /**
     * Static and shared by all instances; initialize and reset clear it.
     */
    private static Trip activeTrip = null;

    @Override
    public void initialize() {
        activeTrip = null;

        SignalConfig.add(PROCESSOR_NAME, NAMESPACE, SIGNAL_TRIP_UPDATE, METHOD, 20);

        LoopSDK.registerSignalProcessor(PROCESSOR_NAME, "/loop/runtime|/location/*|*", this);

        LoopLocationProvider.setMotionTracking(true);
        Logger.log(TAG, 20, "initialized");
    }

    @Override
    public void processSignal(Signal signal) {
        switch (signal.getSignatureWithoutMethod()) {
            case "/loop/runtime|/location/fix":
            case "/loop/runtime|/location/motion/start":
                activeTrip = getActiveTrip(signal);

                // A new trip is begun from this signal with addStart, and later fixes add
                // waypoints to it.
                if (activeTrip == null) {
                    activeTrip = createActiveTrip();
                    activeTrip.addStart(signal);
                } else {
                    activeTrip.addWaypoint(signal);
                }
                break;
            case "/loop/runtime|/location/motion/stop":
                activeTrip = getActiveTrip(signal);
                // A stop never creates a trip; without an active one the stop is ignored.
                if (activeTrip != null) activeTrip.addEnd(signal);
                break;
        }
    }

    @Override
    public void reset() {
        if (activeTrip != null && activeTrip.isValid()) {
            activeTrip.sendCreateSignal();
        }

        activeTrip = null;
    }

    /**
     * Unlike the drive lookup, a trip is closed only by the isRecent test, with no cutoff flag,
     * and creation is left to the caller.
     */
    private Trip getActiveTrip(Signal signal) {
        Trip trip = activeTrip;

        if (activeTrip == null) {
            try {
                ItemDatabaseHelper helper = ItemDatabaseHelper.getHelper(Trip.class);
                Dao<Trip, String> tripDao = helper.getDao(Trip.class);
                // Descending startedAt yields the latest-started stored trip; an empty table or a
                // logged SQL failure leaves trip null.
                trip = tripDao.queryBuilder().orderBy("startedAt", false).queryForFirst();
            } catch (SQLException e) {
                Logger.log(TAG, 40, e.toString());
            }
        }

        if (trip != null && !trip.isRecent(signal)) {
            if (trip.isValid()) {
                trip.sendCreateSignal();
            } else {
                // this trip is not valid so just delete it, not emitting
                trip.delete();
            }

            trip = null;
        }

        return trip;
    }

    /**
     * No times are set here; the caller immediately passes the signal to addStart.
     */
    private Trip createActiveTrip() {
        Trip activeTrip = new Trip();
        activeTrip.persist = true;

        return activeTrip;
    }

}
