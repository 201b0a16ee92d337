/*
 * Receives signals one by one; registered by name through LoopSDK.registerSignalListener.
 */
package ms.loop.loopsdk.core;

import ms.loop.loopsdk.signal.Signal;

public interface ISignalListener {
    void onSignal(Signal signal);
}
