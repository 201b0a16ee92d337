package ms.loop.loopsdk.core;

import ms.loop.loopsdk.util.LoopError;

/**
 * Answer of a call to the server.
 */
public interface ILoopServiceCallback<T> {
    void onSuccess(T value);

    void onError(LoopError error);
}
