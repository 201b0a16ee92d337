/*
 * Signal consumer; the example app calls initialize on each processor at startup.
 */
package ms.loop.loopsdk.core;

import ms.loop.loopsdk.signal.Signal;

public interface ISignalProcessor {
    void initialize();

    void processSignal(Signal signal);

    void reset();
}
