/*
 * Listens to Android location updates and feeds each fix to LoopSDK.processSignal as a fix signal
 * whose activity type comes from the fix's speed. start registers the signal filter and the one
 * shared listener, which is delivered on the main looper. onFix classifies each fix and, when
 * motion tracking is on, also emits a motion start or stop signal whenever the moving flag flips.
 * The static motionTracking and moving flags are the only state kept between fixes.
 */
package ms.loop.loopsdk.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.Logger;

/**
 * Turns location fixes into /location/fix signals and, with motion tracking on, changes between
 * standing still and moving into /location/motion/start and /location/motion/stop signals.
 * No activity recognition service is used: the activity comes from the fix's speed.
 */
public class LoopLocationProvider {
    private static final String TAG = LoopLocationProvider.class.getSimpleName();
    private static final String METHOD = "device.provider";
    private static final String SIGNAL_FIX = "/location/fix";
    private static final String SIGNAL_MOTION_START = "/location/motion/start";
    private static final String SIGNAL_MOTION_STOP = "/location/motion/stop";
    /**
     * Updates are asked for no more often than every 30 seconds per provider; 0 metres sets no
     * distance threshold, so a still device keeps reporting.
     */
    private static final long MIN_TIME_MILLIS = 30000L;
    private static final float MIN_DISTANCE_METERS = 0f;

    public static final String ACTIVITY_DRIVING = "driving";
    public static final String ACTIVITY_WALKING = "walking";
    public static final String ACTIVITY_STILL = "still";
    /* speeds at or above this are driving, about 18 km/h */
    public static final float DRIVING_SPEED_MPS = 5.0f;
    /* speeds above this and under the driving speed are walking */
    public static final float WALKING_SPEED_MPS = 0.5f;

    /**
     * When false, onFix still updates moving but emits no motion signals.
     */
    private static boolean motionTracking = false;
    /**
     * Whether the last fix was walking or driving; it starts false, so with tracking on the first
     * moving fix yields a motion start.
     */
    private static boolean moving = false;

    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            LoopSDK.onServiceStatusChanged(provider, "enabled", null);
        }

        @Override
        public void onProviderDisabled(String provider) {
            LoopSDK.onServiceStatusChanged(provider, "disabled", null);
        }
    };

    /**
     * Signals of this provider get sendMode; location updates are asked from the GPS and network
     * providers.
     */
    public static void start(int sendMode) {
        // One filter covers every /location/ signal of the SDK namespace from any method, so fix
        // and motion signals all get sendMode. Calling start again adds another entry;
        // SignalConfig takes the highest matching mode.
        SignalConfig.add(TAG, LoopSDK.LOOP_SDK_NAMESPACE, "/location/*", "*", sendMode);

        LocationManager locationManager =
                (LocationManager) LoopSDK.applicationContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The same listener serves both providers. A SecurityException or
            // IllegalArgumentException on the GPS request ends the loop, so the network provider
            // is then not requested and "started" is not logged.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS,
                        locationListener, Looper.getMainLooper());
            }
            Logger.log(TAG, 20, "started");
        } catch (SecurityException | IllegalArgumentException ex) {
            Logger.log(TAG, 40, "unable to request location updates: " + ex.toString());
        }
    }

    public static void setMotionTracking(boolean enabled) {
        motionTracking = enabled;
    }

    public static void onKnownLocationEntered(KnownLocation knownLocation) {
        Logger.log(TAG, 20, "entered known location " + knownLocation.entityId);
    }

    public static void onKnownLocationExited(KnownLocation knownLocation) {
        Logger.log(TAG, 20, "exited known location " + knownLocation.entityId);
    }

    private static String getActivityType(Location location) {
        // A fix without speed counts as 0 m/s, so still. Example: 0.5 m/s is still because the
        // walking test is strict, 3.2 m/s is walking, and 5.0 m/s is driving.
        float speed = location.hasSpeed() ? location.getSpeed() : 0f;
        if (speed >= DRIVING_SPEED_MPS) {
            return ACTIVITY_DRIVING;
        } else if (speed > WALKING_SPEED_MPS) {
            return ACTIVITY_WALKING;
        }
        return ACTIVITY_STILL;
    }

    /**
     * synchronized so the check of moving and its update happen as one step for each fix.
     */
    private static synchronized void onFix(Location location) {
        String activityType = getActivityType(location);
        // The fix signal goes to processSignal before any motion signal it triggers.
        LoopSDK.processSignal(createSignal(SIGNAL_FIX, location, activityType));

        boolean nowMoving = !ACTIVITY_STILL.equals(activityType);
        // Example: moving is false and a 6 m/s fix arrives, so nowMoving is true and a motion
        // start carrying that fix and "driving" is emitted; a later 0.2 m/s fix gives a motion
        // stop. A change from walking to driving is no change here and emits nothing.
        if (motionTracking && nowMoving != moving) {
            LoopSDK.processSignal(createSignal(nowMoving ? SIGNAL_MOTION_START : SIGNAL_MOTION_STOP, location, activityType));
        }
        // Updated even with tracking off, so turning tracking on compares against the last fix
        // rather than the initial false.
        moving = nowMoving;
    }

    private static Signal createSignal(String name, Location location, String activityType) {
        Signal signal = new Signal();
        signal.initialize(name, METHOD);
        // initialize has stamped createdAt now; the payload gets the fix fields plus activityType.
        signal.addLocation(location);
        signal.put("activityType", activityType);
        return signal;
    }
}
