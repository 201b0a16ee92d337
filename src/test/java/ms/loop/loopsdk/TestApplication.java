/*
 * Serves as both the test application and the SDK's callback. Each callback appends a string to
 * callbacks, which tests poll with await, and a failure also keeps its error for inspection.
 * Status changes are recorded as the provider and status joined by a space, for example "gps
 * disabled".
 */
package ms.loop.loopsdk;

import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ms.loop.loopsdk.core.ILoopSDKCallback;
import ms.loop.loopsdk.util.LoopError;

/**
 * The app's part in the tests: records what the SDK calls back.
 */
public class TestApplication extends Application implements ILoopSDKCallback {
    /**
     * A thread-safe list, since callbacks may be added on another thread while the test polls it.
     */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * volatile so the test thread sees the error written on the callback thread.
     */
    public volatile LoopError initializeError;

    @Override
    public void onInitialized() {
        callbacks.add("initialized");
    }

    @Override
    public void onServiceStatusChanged(String provider, String status, Bundle extras) {
        callbacks.add(provider + " " + status);
    }

    @Override
    public void onInitializeFailed(LoopError error) {
        initializeError = error;
        // The error is stored before "failed" is added, so a test that waits for "failed" finds it
        // set.
        callbacks.add("failed");
    }
}
