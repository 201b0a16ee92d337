package ms.loop.loopsdk.core;

import android.os.Bundle;

import ms.loop.loopsdk.util.LoopError;

/**
 * Implemented by the app's Application, which LoopSDK.initialize receives as its context.
 */
public interface ILoopSDKCallback {
    void onInitialized();

    void onServiceStatusChanged(String provider, String status, Bundle extras);

    void onInitializeFailed(LoopError error);
}
