package ms.loop.loopsdk.providers;

import android.os.Build;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.Logger;

/**
 * Describes this device in one /device/info signal.
 */
public class DeviceProvider {
    private static final String TAG = DeviceProvider.class.getSimpleName();
    private static final String METHOD = "device.provider";

    public static void start(int sendMode) {
        // Set before the signal below is built and processed.
        SignalConfig.add(TAG, LoopSDK.LOOP_SDK_NAMESPACE, "/device/*", "*", sendMode);

        Signal signal = new Signal();
        signal.initialize("/device/info", METHOD);
        signal.put("manufacturer", Build.MANUFACTURER);
        signal.put("model", Build.MODEL);
        signal.put("osVersion", Build.VERSION.RELEASE);
        signal.put("sdkVersion", LoopSDK.getLibraryVersion());
        signal.put("clientId", LoopSDK.clientId);
        // Sent once per call to start; nothing here repeats it.
        LoopSDK.processSignal(signal);

        Logger.log(TAG, 20, "started");
    }
}
