package ms.loop.loopsdk.signal;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.util.Logger;

/**
 * Uploads a batch of queued signals at a fixed interval while the process lives.
 */
public class SyncScheduleExecutorService {
    private static final String TAG = SyncScheduleExecutorService.class.getSimpleName();
    private static final long SYNC_INTERVAL_MINUTES = 15;
    private static ScheduledExecutorService executor = null;

    /**
     * Starts the schedule once; later calls keep the running one.
     */
    public static synchronized void startScheduledExecuteService() {
        if (executor != null) {
            return;
        }

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LoopSDK.sendSignalBatch();
            }
        }, SYNC_INTERVAL_MINUTES, SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES);
        Logger.log(TAG, 20, "scheduled signal upload every " + SYNC_INTERVAL_MINUTES + " minutes");
    }
}
