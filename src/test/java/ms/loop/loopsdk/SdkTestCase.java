/*
 * Base class for SDK tests under Robolectric. Before each test it resets static fields of LoopSDK,
 * LoopServiceManager, SignalConfig and LoopLocationProvider by reflection, sets the device id and
 * points LoopApiHelper at a new StubLoopServer, which it stops afterwards. Subclasses call
 * initializeSdk to go through the app's initialize and the service start. They then use await to
 * run the main looper until a condition holds, and compare queued or server-side signals by their
 * namespace|name|method signatures.
 */
package ms.loop.loopsdk;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ISignalListener;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.profile.Profile;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.stubs.StubLoopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as a fresh process would: the SDK's static state cleared, a new stub server on
 * a loopback port and a device with an ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public abstract class SdkTestCase {
    protected TestApplication app;
    protected StubLoopServer server;

    @Before
    public void startFresh() throws Exception {
        // Static fields outlive a single test, so each one the SDK sets is reset by name; a
        // renamed field makes getDeclaredField throw NoSuchFieldException and fails setup.
        setStatic(LoopSDK.class, "applicationCallback", null);
        setStatic(LoopSDK.class, "isInitialized", false);
        setStatic(LoopSDK.class, "isLoggingIn", false);
        setStatic(LoopSDK.class, "batching", false);
        for (String field : new String[] {"userId", "deviceId", "userToken", "clientId", "appId", "appToken"}) {
            setStatic(LoopSDK.class, field, null);
        }
        // The batch size is a public static field, restored here to its default.
        LoopSDK.signalBatchUploadSize = LoopSDK.SIGNAL_BATCH_UPLOAD_SIZE;
        ((Map<?, ?>) getStatic(LoopServiceManager.class, "signalProcessors")).clear();
        ((Map<?, ?>) getStatic(LoopServiceManager.class, "signalListeners")).clear();
        // Reset together with the processor and listener maps so the service starts from scratch.
        setStatic(LoopServiceManager.class, "started", false);
        ((Collection<?>) getStatic(SignalConfig.class, "entries")).clear();
        // Setting moving back to false means a test's first moving fix gives a motion start when
        // tracking is on.
        setStatic(LoopLocationProvider.class, "motionTracking", false);
        setStatic(LoopLocationProvider.class, "moving", false);
        Profile.reset();

        // The instance Robolectric created from the @Config application class.
        app = (TestApplication) RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is written to the shadow settings before any SDK call reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1b3c7a9d2f4e60");
        server = startServer(0);
    }

    @After
    public void stopServer() {
        // Stops only the stub held in server.
        server.stop();
    }

    protected StubLoopServer startServer(int maxSignalsPerRequest) throws Exception {
        StubLoopServer stub = new StubLoopServer(maxSignalsPerRequest);
        // Every later API call in the test goes to this stub's URL.
        LoopApiHelper.serverUrl = stub.getUrl();
        return stub;
    }

    /**
     * Initializes as an app does, runs the service that initialize asked Android to start, and
     * waits for onInitialized.
     */
    protected void initializeSdk() {
        LoopSDK.initialize(app, "test-app", "test-app-token");
        // Robolectric records the start request without running the service, so the service is
        // built and started here from the recorded intent.
        startService(shadowOf(app).getNextStartedService());
        await(() -> app.callbacks.contains("initialized"));
    }

    protected LoopServiceManager startService(Intent intent) {
        // Runs create, then onStartCommand with flags 0 and start id 1, and returns the service
        // instance.
        return Robolectric.buildService(LoopServiceManager.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Runs the main looper until condition holds, failing after ten seconds.
     */
    protected static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // Fails once ten seconds have passed; this AssertionError is an Error, not an
                // Exception, so the catch below lets it through unwrapped.
                assertTrue("condition not reached in time", System.currentTimeMillis() < deadline);
                // Runs tasks queued on the main looper, such as location updates requested with
                // Looper.getMainLooper().
                shadowOf(Looper.getMainLooper()).idle();
                // The pause gives background threads time to make progress between checks.
                Thread.sleep(10);
            }
        } catch (Exception ex) {
            // An exception from the condition, or an interrupt during the sleep, becomes an
            // AssertionError that fails the test.
            throw new AssertionError(ex);
        }
    }

    /**
     * Signatures of the signals the stub server holds for this user, oldest first.
     */
    protected List<String> serverSignatures() {
        List<String> signatures = new ArrayList<>();
        for (JSONObject signal : server.getSignals(LoopSDK.userId)) {
            // Uses the same namespace|name|method form as Signal.getSignature, so these lists
            // compare with those from signatures(); a missing key reads as an empty string.
            signatures.add(signal.optString("namespace") + "|" + signal.optString("name") + "|" + signal.optString("method"));
        }
        return signatures;
    }

    protected static List<Signal> queued() {
        // Reads at most the 1000 oldest queued signals, in queue order.
        return Signal.getNextSignals(1000);
    }

    protected static List<String> signatures(Collection<Signal> signals) {
        List<String> result = new ArrayList<>();
        for (Signal signal : signals) {
            result.add(signal.getSignature());
        }
        return result;
    }

    /**
     * A listener that keeps every signal it gets.
     */
    public static class Recorder implements ISignalListener {
        /**
         * CopyOnWriteArrayList lets the test thread iterate while another thread adds.
         */
        public final List<Signal> signals = new CopyOnWriteArrayList<>();

        @Override
        public void onSignal(Signal signal) {
            signals.add(signal);
        }
    }

    protected static Object getStatic(Class<?> owner, String name) throws Exception {
        // Finds only fields declared on owner itself, not inherited ones.
        Field field = owner.getDeclaredField(name);
        // setAccessible opens private fields; the null target below stands for no instance, as
        // these fields are static.
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
