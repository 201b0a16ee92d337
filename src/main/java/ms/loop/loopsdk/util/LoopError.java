package ms.loop.loopsdk.util;

/**
 * An error from the server or the SDK: a message and, where there is one, the HTTP status.
 */
public class LoopError {
    /* HTTP status of the failed call, 0 when the call got no answer */
    public final int status;
    public final String message;

    public LoopError(String message) {
        this(0, message);
    }

    public LoopError(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return status == 0 ? message : status + ": " + message;
    }
}
