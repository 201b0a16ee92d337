/*
 * Tests for service start-up, routing by send mode, listener and processor registration, and the
 * test-signal alarm, all run against the SdkTestCase app, its fake server and its queue helpers.
 * Each test changes LoopSDK's static state directly and then polls with await, because signals may
 * be delivered after processSignal returns.
 */
package ms.loop.loopsdk.core;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import ms.loop.loopsdk.SdkTestCase;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoopServiceManagerTest extends SdkTestCase {

    @Test
    public void restartWithNullIntentCompletesInitialization() {
        // The null intent stands for a restart by the system, so the service has only this static
        // context to finish initializing with.
        LoopSDK.applicationContext = app;

        LoopServiceManager service = startService(null);

        assertTrue(LoopServiceManager.isStarted());
        assertTrue(LoopSDK.isInitialized());
        // The send mode of 30 for the test signal's signature comes from the configuration loaded
        // during initialization; in the routing test below, 30 is the mode whose signals reach the
        // server.
        assertEquals(30, SignalConfig.getMostSignificantSendMode("/system|/test|manual/user"));
        service.onDestroy();
        assertFalse(LoopServiceManager.isStarted());
    }

    @Test
    public void startFromInitializeLeavesInitializationToLogin() {
        // With the extra set to false, the service is expected to start but leave the SDK
        // uninitialized until a later login.
        startService(new Intent(app, LoopServiceManager.class).putExtra("initialized", false));

        assertTrue(LoopServiceManager.isStarted());
        assertFalse(LoopSDK.isInitialized());
    }

    @Test
    public void bootOnlyLogs() {
        // Only the receiver runs, with the boot action; the assertions show it starts no service.
        new LoopServiceManager.StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(LoopServiceManager.isStarted());
    }

    @Test
    public void signalsAreRoutedBySendMode() {
        initializeSdk();
        // Modes 30, 20 and 10 are set so each can be traced: 30 reaches listeners and the server,
        // 20 reaches listeners and the queue, 10 reaches listeners only, and "/unknown" matches no
        // rule and reaches nothing.
        SignalConfig.add("test", "/app", "/sent", "*", 30);
        SignalConfig.add("test", "/app", "/queued", "*", 20);
        SignalConfig.add("test", "/app", "/dispatched", "*", 10);
        Recorder recorder = new Recorder();
        LoopSDK.registerSignalListener("recorder", recorder);

        for (String name : new String[] {"/sent", "/queued", "/dispatched", "/unknown"}) {
            LoopSDK.processSignal(signal("/app", name));
        }
        await(() -> recorder.signals.size() == 3 && serverSignatures().size() == 1);

        // Signatures read namespace|name|method, so "m" is the method set by the signal helper.
        assertEquals("[/app|/sent|m, /app|/queued|m, /app|/dispatched|m]", signatures(recorder.signals).toString());
        assertEquals("[/app|/sent|m]", serverSignatures().toString());
        assertEquals("[/app|/queued|m]", signatures(queued()).toString());
    }

    @Test
    public void listenersAndProcessorsGetOnlyMatchingSignalsUntilRemoved() {
        // One wildcard rule in mode 10 lets every signal reach listeners without going to the
        // server or the queue.
        SignalConfig.add("test", "*", "*", "*", 10);
        Recorder everything = new Recorder();
        Recorder onLooper = new Recorder();
        Recorder filtered = new Recorder();
        Recorder processed = new Recorder();
        LoopSDK.registerSignalListener("everything", everything);
        LoopSDK.registerSignalListener("onLooper", onLooper, Looper.getMainLooper());
        LoopSDK.registerSignalListener("filtered", "/app|/location/*", filtered);
        LoopSDK.registerSignalProcessor("processed", new String[] {"/other|*"}, processor(processed));

        LoopSDK.processSignal(signal("/app", "/location/fix"));
        LoopSDK.processSignal(signal("/app", "/device/info"));
        LoopSDK.processSignal(signal("/other", "/x"));
        await(() -> everything.signals.size() == 3 && onLooper.signals.size() == 3
                && filtered.signals.size() == 1 && processed.signals.size() == 1);
        assertEquals("/app|/location/fix|m", filtered.signals.get(0).getSignature());
        assertEquals("/other|/x|m", processed.signals.get(0).getSignature());

        LoopSDK.removeSignalListener("everything");
        LoopSDK.removeSignalListener("onLooper");
        Recorder later = new Recorder();
        LoopSDK.registerSignalProcessor("later", processor(later));
        LoopSDK.processSignal(signal("/app", "/location/fix"));
        await(() -> later.signals.size() == 1 && filtered.signals.size() == 2);
        // Running the main looper's pending work makes sure a late delivery to the looper listener
        // would already have been counted before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, everything.signals.size());
        assertEquals(3, onLooper.signals.size());
        LoopSDK.removeSignalProcessor("later");
        LoopSDK.processSignal(signal("/app", "/location/fix"));
        await(() -> filtered.signals.size() == 3);
        // The removed processor keeps its single earlier signal, while the filtered listener still
        // gets the third fix.
        assertEquals(1, later.signals.size());
    }

    @Test
    public void testSignalReachesServerAndGeneratorRearms() throws Exception {
        initializeSdk();
        LoopSDK.createTestSignal();
        await(() -> serverSignatures().size() == 1);
        assertEquals("[/system|/test|manual/user]", serverSignatures().toString());

        // Initializing the generator schedules an alarm; sending its pending intent yields a
        // second test signal and a new alarm no earlier than the first.
        TestSignalGenerator.initialize();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        await(() -> serverSignatures().size() == 2);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime >= alarm.triggerAtTime);
    }

    /**
     * The namespace is assigned after initialize so that signatures read "<namespace>|<name>|m".
     */
    private static Signal signal(String namespace, String name) {
        Signal signal = new Signal();
        signal.initialize(name, "m");
        signal.namespace = namespace;
        return signal;
    }

    /**
     * Wraps a Recorder as a processor whose initialize and reset do nothing.
     */
    private static ISignalProcessor processor(final Recorder recorder) {
        return new ISignalProcessor() {
            @Override
            public void initialize() {
            }

            @Override
            public void processSignal(Signal signal) {
                recorder.onSignal(signal);
            }

            @Override
            public void reset() {
            }
        };
    }
}
