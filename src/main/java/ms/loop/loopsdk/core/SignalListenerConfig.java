package ms.loop.loopsdk.core;

import android.os.Looper;

/**
 * A listener registered under a name, called on looper's thread when it is set.
 */
public class SignalListenerConfig {
    public final String name;
    public final ISignalListener listener;
    public final Looper looper;

    public SignalListenerConfig(String name, ISignalListener listener, Looper looper) {
        this.name = name;
        this.listener = listener;
        this.looper = looper;
    }
}
