/*
 * Tests how the signal queue is uploaded: the sync alarm uploads in chained batches and then sets
 * itself again, a failed upload keeps the queue and retries an hour later, a batch that is too
 * large halves the batch size, and a single signal too large for any batch is dropped. Signals are
 * put straight into the queue, and the alarm is read through Robolectric's AlarmManager shadow.
 */
package ms.loop.loopsdk.signal;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.core.LoopSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SignalSyncTest extends SdkTestCase {

    @Test
    public void syncAlarmUploadsQueueInChainedBatches() throws Exception {
        initializeSdk();
        queueSignals(30);

        // The clock is moved forward a minute before the alarm fires, so the alarm set again
        // afterward must trigger exactly that minute after the old one.
        ShadowAlarmManager.ScheduledAlarm dailyAlarm = nextAlarm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        dailyAlarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> queued().isEmpty() && serverSignatures().size() == 30);

        // the daily alarm is set again once the last batch is uploaded
        await(() -> nextTrigger() == dailyAlarm.triggerAtTime + Duration.ofMinutes(1).toMillis());
    }

    @Test
    public void failedUploadKeepsQueueAndRetriesInAnHour() {
        initializeSdk();
        queueSignals(3);
        server.stop();

        LoopSDK.forceSync();

        // The retry is timed from the current elapsed realtime, and all three signals stay queued.
        await(() -> nextTrigger() == SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR);
        assertEquals(3, queued().size());
    }

    @Test
    public void tooLargeBatchHalvesSizeAndLaterSyncUploadsRest() throws Exception {
        // The replacement server is started with 12, so the first sync of 20 fails, sets the batch
        // size to 12 and removes nothing; the second sync uploads all 20.
        server.stop();
        server = startServer(12);
        initializeSdk();
        queueSignals(20);

        LoopSDK.forceSync();
        await(() -> LoopSDK.signalBatchUploadSize == 12);
        assertEquals(20, queued().size());

        LoopSDK.forceSync();
        await(() -> queued().isEmpty() && serverSignatures().size() == 20);
    }

    @Test
    public void oneSignalTooLargeForAnyBatchIsDropped() {
        LoopSDK.applicationContext = app;
        queueSignals(2);
        // Reducing a batch size of 1 drops one of the two signals and puts the size back to
        // SIGNAL_BATCH_UPLOAD_SIZE.
        LoopSDK.signalBatchUploadSize = 1;

        LoopSDK.reduceSignalBatchUploadSize();

        assertEquals(1, queued().size());
        assertEquals(LoopSDK.SIGNAL_BATCH_UPLOAD_SIZE, LoopSDK.signalBatchUploadSize);
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * When the sync alarm fires next; -1 while it is being replaced on another thread.
     */
    private long nextTrigger() {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        return alarm == null ? -1 : alarm.triggerAtTime;
    }

    /**
     * Each signal gets its index in the payload and goes straight into the queue, without routing.
     */
    private static void queueSignals(int count) {
        for (int i = 0; i < count; i++) {
            Signal signal = new Signal();
            signal.initialize("/queued", "m");
            signal.put("index", i);
            signal.insertToQueue();
        }
    }
}
