/*
 * Turns runtime location fixes and motion start/stop signals into a persisted Drive record,
 * keeping the one in progress in a static field. processSignal asks getActiveDrive for the current
 * drive: when none is held in memory it falls back to the most recently started drive in the
 * database, and a drive that is no longer recent or was completed by cutoff is closed out by
 * emitting its create signal if valid, or deleted if not. Fixes and motion starts can then open a
 * new drive and add waypoints, while motion stops only add an end. reset applies the same
 * close-out to the held drive and clears it.
 */
package ms.loop.loopsdk.processors;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ms.loop.loopsdk.core.ISignalProcessor;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.profile.Drive;
import ms.loop.loopsdk.profile.ItemDatabaseHelper;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopDate;

public class DriveProcessor implements ISignalProcessor {
    private static final String TAG = DriveProcessor.class.getSimpleName();
    private static final String PROCESSOR_NAME = "device.processor.drive";
    private static final String SIGNAL_DRIVE_UPDATE = "/drive/update";
    private static final String NAMESPACE = "/loop/inference";
    /**
     * Static, so it is shared by every instance; initialize and reset set it back to null.
     */
    private static Drive activeDrive = null;

    @Override
    public void initialize() {
        activeDrive = null;

        SignalConfig.add(PROCESSOR_NAME, NAMESPACE, SIGNAL_DRIVE_UPDATE, "device.processor", 20);

        // The wildcard pattern subscribes to every /loop/runtime location signal; processSignal
        // then picks the relevant ones by signature without the method part.
        LoopSDK.registerSignalProcessor(PROCESSOR_NAME, "/loop/runtime|/location/*|*", this);

        LoopLocationProvider.setMotionTracking(true);
        Logger.log(TAG, 20, "initialized");
    }

    @Override
    public void processSignal(Signal signal) {
        // Signatures not listed below fall through and leave activeDrive unchanged.
        switch (signal.getSignatureWithoutMethod()) {
            case "/loop/runtime|/location/fix":
            case "/loop/runtime|/location/motion/start":
                // Fixes and motion starts may open a new drive; a motion stop only closes a drive
                // that already exists.
                activeDrive = getActiveDrive(signal, true);
                if (activeDrive != null) activeDrive.addWaypoint(signal);
                break;
            case "/loop/runtime|/location/motion/stop":
                activeDrive = getActiveDrive(signal, false);
                if (activeDrive != null) activeDrive.addEnd(signal);
                break;
        }
    }

    @Override
    public void reset() {
        if (activeDrive != null && activeDrive.isValid()) {
            activeDrive.sendCreateSignal();
        } else if (activeDrive != null) {
            // this drive is not valid so just delete it, not emitting
            activeDrive.delete();
        }

        activeDrive = null;
    }

    /**
     * Resolves the drive in progress: the held one, else the latest stored one. A stale candidate
     * is finished (emitted or deleted) and dropped, and when create is true a fresh drive replaces
     * it.
     */
    private Drive getActiveDrive(Signal signal, boolean create) {
        Drive drive = activeDrive;

        if (activeDrive == null) {
            try {
                ItemDatabaseHelper helper = ItemDatabaseHelper.getHelper(Drive.class);
                Dao<Drive, String> driveDao = helper.getDao(Drive.class);
                // Descending order on startedAt makes the first row the latest-started drive; an
                // empty table gives null, and a failed query is logged and also leaves drive null.
                drive = driveDao.queryBuilder().orderBy("startedAt", false).queryForFirst();
            } catch (SQLException e) {
                Logger.log(TAG, 40, e.toString());
            }
        }

        // Example: a stored drive for which isRecent returns false for this signal is closed here,
        // even when it was loaded from the database rather than held in memory.
        if (drive != null && (!drive.isRecent(signal) || drive.completedByCutoff)) {
            if (drive.isValid()) {
                drive.sendCreateSignal();
            } else {
                // this drive is not valid so just delete it, not emitting
                drive.delete();
            }

            drive = null;
        }

        // Motion stop passes create as false, so a stop with no usable drive returns null and the
        // caller skips addEnd.
        if (drive == null && create) {
            drive = createActiveDrive(signal);
        }

        return drive;
    }

    private Drive createActiveDrive(Signal signal) {
        Drive activeDrive = new Drive();
        activeDrive.persist = true;
        // The start time comes from the signal's fixCreatedAt string, and endedAt starts equal to
        // it, so a new drive begins with zero duration.
        activeDrive.startedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        activeDrive.endedAt = activeDrive.startedAt;

        // persist is set before this call so the new drive is written immediately and can be found
        // by the database fallback later.
        activeDrive.update();

        return activeDrive;
    }
}
