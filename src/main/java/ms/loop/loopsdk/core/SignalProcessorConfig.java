package ms.loop.loopsdk.core;

import android.os.Looper;

/**
 * A processor registered under a name, called on looper's thread when it is set.
 */
public class SignalProcessorConfig {
    public final String name;
    public final ISignalProcessor processor;
    public final Looper looper;

    public SignalProcessorConfig(String name, ISignalProcessor processor, Looper looper) {
        this.name = name;
        this.processor = processor;
        this.looper = looper;
    }
}
