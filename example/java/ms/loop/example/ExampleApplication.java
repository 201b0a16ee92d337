package ms.loop.example;

import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.core.ILoopSDKCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.core.TestSignalGenerator;
import ms.loop.loopsdk.processors.DriveProcessor;
import ms.loop.loopsdk.processors.KnownLocationProcessor;
import ms.loop.loopsdk.processors.TripProcessor;
import ms.loop.loopsdk.util.LoopError;

/**
 * The app's part: initializes the SDK on create and, once it is initialized, starts the providers
 * and processors and listens to every signal.
 */
public class ExampleApplication extends Application implements ILoopSDKCallback {
    /* Address of the Loop server, set by whoever hosts the app before the application is created. */
    public static volatile String serverUrl;

    public volatile boolean initialized = false;
    /* signatures of the signals the listener got, in order */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LoopApiHelper.serverUrl = serverUrl;
        LoopSDK.initialize(this, "example-app", "example-app-token");
    }

    @Override
    public void onInitialized() {
        System.out.println("[app] initialized as user " + LoopSDK.userId);
        LoopServiceManager.startLocationProvider(20);  // location fixes queued for the next sync
        LoopServiceManager.startDeviceProvider(30);    // the device signal sent at once
        new DriveProcessor().initialize();
        new TripProcessor().initialize();
        new KnownLocationProcessor().initialize();
        LoopSDK.registerSignalListener("example", signal -> {
            System.out.println("[app] signal " + signal.getDebugString());
            seen.add(signal.getSignature());
        });
        TestSignalGenerator.initialize();
        initialized = true;
    }

    @Override
    public void onInitializeFailed(LoopError error) {
        System.out.println("[app] initialize failed: " + error);
    }

    @Override
    public void onServiceStatusChanged(String provider, String status, Bundle extras) {
        System.out.println("[app] service status: " + provider + " " + status + " " + extras);
    }
}
