package ms.loop.loopsdk.signal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ms.loop.loopsdk.util.Logger;

/**
 * Send modes by signal filter: 30 and above is sent at once, 20 to 29 queued, below 20 only
 * dispatched. A signature that no entry matches gets -1 and is dropped.
 */
public class SignalConfig {
    private static final String TAG = SignalConfig.class.getSimpleName();
    private static final List<Entry> entries = new CopyOnWriteArrayList<>();

    /**
     * Signals matching namespace|signalName|method get sendMode; name is the registering part.
     */
    public static void add(String name, String namespace, String signalName, String method, int sendMode) {
        String filter = namespace + "|" + signalName + "|" + method;
        entries.add(new Entry(filter, sendMode));
        Logger.log(TAG, 20, name + " set send mode " + sendMode + " for " + filter);
    }

    /**
     * The highest send mode among the entries matching signature, -1 when none matches.
     */
    public static int getMostSignificantSendMode(String signature) {
        int sendMode = -1;
        for (Entry entry : entries) {
            if (entry.sendMode > sendMode && Signal.isPathMatch(signature, entry.filter)) {
                sendMode = entry.sendMode;
            }
        }
        return sendMode;
    }

    private static class Entry {
        final String filter;
        final int sendMode;

        Entry(String filter, int sendMode) {
            this.filter = filter;
            this.sendMode = sendMode;
        }
    }
}
