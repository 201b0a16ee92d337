/*
 * Runs as a started Android service and holds the static registry that routes each signal. LoopSDK
 * starts it with an "initialized" extra of false. When the system restarts the service without
 * that extra, onStartCommand completes SDK initialization itself. processSignal asks SignalConfig
 * for a send mode, then sends or queues the signal. It then finds the processor and listener
 * filter keys that match the signal's signature and runs each registered callback on its own
 * Looper or in the background. Both filter maps are static, so registrations belong to the class
 * rather than to a service instance and outlive a service restart within the same process.
 */
package ms.loop.loopsdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ms.loop.loopsdk.providers.DeviceProvider;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.Logger;

//======================================================================================================================
// Class: LoopService Manager
//======================================================================================================================
public class LoopServiceManager extends Service {
    private static final String TAG = LoopServiceManager.class.getSimpleName();

    //------------------------------------------------------------------------------------------------------------------
    //******************************************************************************************************************
    // Private Properties
    //******************************************************************************************************************
    //------------------------------------------------------------------------------------------------------------------

    private static final Map<String, List<SignalProcessorConfig>> signalProcessors = new HashMap<>();
    /**
     * Keyed by the filter string exactly as it was registered; each list keeps registrations in
     * insertion order, and the same tag may appear more than once. The processor map above uses
     * the same layout.
     */
    private static final Map<String, List<SignalListenerConfig>> signalListeners = new HashMap<>();

    /**
     * Set in onStartCommand and cleared in onDestroy; LoopSDK.initialize reads it through
     * isStarted to decide whether to start the service.
     */
    private static boolean started = false;
    /**
     * The running instance, or null before the first start command and after destroy; getInstance
     * returns it as is.
     */
    private static LoopServiceManager loopServiceManager;


    //------------------------------------------------------------------------------------------------------------------
    //******************************************************************************************************************
    // Public Methods
    //******************************************************************************************************************
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Defaults to true so that a start with no intent counts as a restart. With START_STICKY
        // the system recreates a killed service with a null intent, and the SDK must then finish
        // initialization here.
        boolean initialized = true;

        // read the extras in intent to check whether LoopSDK needs to be re-initialized
        if (null != intent) {
            // LoopSDK.initialize puts false here because its own login thread calls
            // completeInitialization; any start intent without this extra is treated as a restart.
            initialized = intent.getBooleanExtra("initialized", true);
        }

        // if, initialized is true, needs to initialize LoopSDK
        if (initialized) {
            // completeInitialization sets the daily alarm, starts the scheduler and fires
            // onInitialized only while LoopSDK is not yet initialized; a repeated call just resets
            // the flags.
            LoopSDK.completeInitialization();
            Logger.log(TAG, 20, "re-initializing LoopSDK");
        }

        // add system test tag
        SignalConfig.add(TAG, "/system", "/test", "*", 30);
        // queue the annotation changes that Item sends to the platform
        SignalConfig.add(TAG, "/loop/inference", "/profile/annotate", "*", 20);
        // Set only after the signal configs above are added. With those configs, processSignal
        // sends /system /test signals at once (mode 30) and queues /loop/inference
        // /profile/annotate signals (mode 20). The configs are added again on every start command.
        started = true;
        loopServiceManager = this;

        // log the service started
        Logger.log(TAG, 20, "started");

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent path above.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes isStarted false, so the next LoopSDK.initialize starts the service
        // again; the static processor and listener maps are left as they are.
        started = false;
        loopServiceManager = null;

        // log the service stopped
        Logger.log(TAG, 20, "stopped");
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    //------------------------------------------------------------------------------------------------------------------
    //******************************************************************************************************************
    // Public Properties
    //******************************************************************************************************************
    //------------------------------------------------------------------------------------------------------------------

    public static boolean isStarted() {
        return started;
    }


    public static void startLocationProvider(int sendMode) {
        LoopLocationProvider.start(sendMode);
    }


    public static void startDeviceProvider(int sendMode) {
        DeviceProvider.start(sendMode);
    }


    //------------------------------------------------------------------------------------------------------------------
    //******************************************************************************************************************
    // Public Methods
    //******************************************************************************************************************
    //------------------------------------------------------------------------------------------------------------------


    public static LoopServiceManager getInstance() {
        // Null unless the service has received a start command and has not been destroyed, so
        // callers must check for null.
        return loopServiceManager;
    }

    public static void processSignal(final Signal signal) {

        // The signature drives both the send-mode lookup and the filter matching below.
        String signature = signal.getSignature();
        int sendMode = SignalConfig.getMostSignificantSendMode(signature);
        // -1 means no SignalConfig covers this signature; the signal is then dropped before any
        // processor or listener sees it.
        if (sendMode == -1) return;

        // Modes are checked from the highest. 30 or more sends now, 20 to 29 queues, and anything
        // lower only reaches the callbacks. For example, mode 25 queues the signal, while mode 10
        // neither sends nor queues it.
        if(sendMode >= 30) {
            signal.send();
        } else if (sendMode >= 20) {
            signal.insertToQueue();
        }

        // get matching processors for this particular signal object
        List<String> processorPaths = getMatchingProcessorPaths(signature);
        // Every matching filter key contributes all of its configs, so a processor registered
        // under two filters that both match runs twice for one signal.
        for (String path : processorPaths) {
            List<SignalProcessorConfig> configs = signalProcessors.get(path);

            for (final SignalProcessorConfig config : configs) {
                // A config with a Looper has its callback posted to that Looper's thread; without
                // one, the callback runs through AsyncTask's shared background executor. In both
                // cases processSignal does not wait for the callback.
                if (config.looper != null) {
                    Handler handler = new Handler(config.looper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(LoopServiceManager.TAG, 20, "calling processor for: " + config.name + " with " + signal.getSignature());
                            // The same Signal object is handed to every processor and listener.
                            config.processor.processSignal(signal);
                        }
                    });
                } else {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(LoopServiceManager.TAG, 20, "calling processor for: " + config.name + " with " + signal.getSignature());
                            config.processor.processSignal(signal);
                        }
                    });
                }
            }
        }

        // Listeners are matched and dispatched the same way as processors, after all processors
        // have been scheduled. Scheduling first does not make processors finish first.
        List<String> listenersPaths = getMatchingListenersPaths(signature);
        for (String path : listenersPaths) {
            List<SignalListenerConfig> configs = signalListeners.get(path);
            for (final SignalListenerConfig config : configs) {
                if (config.looper != null) {
                    Handler handler = new Handler(config.looper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(LoopServiceManager.TAG, 20, "calling listener for: " + config.name + " with " + signal.getSignature());
                            config.listener.onSignal(signal);
                        }
                    });
                } else {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(LoopServiceManager.TAG, 20, "calling listener for: " + config.name + " with " + signal.getSignature());
                            config.listener.onSignal(signal);
                        }
                    });
                }

            }
        }

        Logger.log(TAG, 20, signal.getDebugString());
    }


    //------------------------------------------------------------------------------------------------------------------
    //******************************************************************************************************************
    // Private Methods
    //******************************************************************************************************************
    //------------------------------------------------------------------------------------------------------------------

    private static List<String> getMatchingProcessorPaths(String path) {
        List<String> paths = new ArrayList<>();

        // An empty or null signature matches no key, so no callbacks run for it.
        if (TextUtils.isEmpty(path)) return paths;

        // Scans every registered filter key, including the "*" key that LoopSDK uses by default,
        // and leaves it to Signal.isPathMatch to decide whether the signature falls under that
        // filter.
        for (String p : signalProcessors.keySet()) {
            if (Signal.isPathMatch(path, p))
                paths.add(p);
        }

        return paths;
    }


    /**
     * Same scan as getMatchingProcessorPaths, run over the listener map.
     */
    private static List<String> getMatchingListenersPaths(String path) {
        List<String> paths = new ArrayList<>();

        if (TextUtils.isEmpty(path)) return paths;

        for (String p : signalListeners.keySet()) {
            if (Signal.isPathMatch(path, p))
                paths.add(p);
        }

        return paths;
    }


    //------------------------------------------------------------------------------------------------------------------
    //******************************************************************************************************************
    // Public Methods
    //******************************************************************************************************************
    //------------------------------------------------------------------------------------------------------------------

    public static void registerSignalListener(String serviceTag, String[] filters, ISignalListener listener, Looper looper) {
        // Returns without any change for an empty tag, a null or empty filter array, or a null
        // listener. Empty strings inside the array are skipped one at a time.
        if (TextUtils.isEmpty(serviceTag) || filters == null || filters.length == 0 || listener == null)
            return;

        for (String filter : filters) {
            if (TextUtils.isEmpty(filter)) continue;

            List<SignalListenerConfig> configs;
            // Creates the list the first time a filter is seen; later registrations append to it.
            // Registering the same tag twice therefore leaves two entries, and both are called.
            if (!signalListeners.containsKey(filter)) {
                configs = new ArrayList<>();
                signalListeners.put(filter, configs);
            } else {
                configs = signalListeners.get(filter);
            }

            // One config per filter, each holding the same tag, listener and optional Looper.
            SignalListenerConfig config = new SignalListenerConfig(serviceTag, listener, looper);
            configs.add(config);
        }
    }


    public static void removeSignalListener(String serviceTag, String filter) {
        // The filter must equal the key used at registration. LoopSDK.removeSignalListener passes
        // "*", so it only removes registrations made under that key.
        if (TextUtils.isEmpty(serviceTag) || TextUtils.isEmpty(filter)) return;

        // Builds a copy without the entries whose name equals the tag and puts it in place of the
        // old list, which removes every registration of that tag under this filter. The key stays
        // in the map, possibly holding an empty list.
        List<SignalListenerConfig> newConfigs = new ArrayList<>();
        List<SignalListenerConfig> configs = signalListeners.get(filter);
        if (configs != null) {
            for (SignalListenerConfig cfg : configs) {
                if (!TextUtils.equals(cfg.name, serviceTag))
                    newConfigs.add(cfg);

                Logger.log(TAG, 20, "delete signalListener: " + serviceTag + " for path: " + filter);
            }
            signalListeners.put(filter, newConfigs);
        }
    }


    /**
     * Mirrors registerSignalListener for processors: the same validation, the same skipping of
     * empty filters and the same append-only list per filter.
     */
    public static void registerSignalProcessor(String tag, String[] filters, ISignalProcessor signalProcessor, Looper looper) {
        if (TextUtils.isEmpty(tag) || filters == null || filters.length == 0 || signalProcessor == null)
            return;

        for (String filter : filters) {
            if (TextUtils.isEmpty(filter)) continue;

            List<SignalProcessorConfig> configs;
            if (!signalProcessors.containsKey(filter)) {
                configs = new ArrayList<>();
                signalProcessors.put(filter, configs);
            } else {
                configs = signalProcessors.get(filter);
            }

            SignalProcessorConfig config = new SignalProcessorConfig(tag, signalProcessor, looper);
            configs.add(config);
        }
    }


    /**
     * Mirrors removeSignalListener: every processor with this tag under exactly this filter is
     * dropped, and the filtered copy replaces the old list.
     */
    public static void removeSignalProcessor(String serviceTag, String filter) {
        if (TextUtils.isEmpty(serviceTag) || TextUtils.isEmpty(filter)) return;

        List<SignalProcessorConfig> newConfigs = new ArrayList<>();
        List<SignalProcessorConfig> configs = signalProcessors.get(filter);
        if (configs != null) {
            for (SignalProcessorConfig cfg : configs) {
                if (!TextUtils.equals(cfg.name, serviceTag))
                    newConfigs.add(cfg);

                Logger.log(TAG, 20, "delete signalProcessor: " + serviceTag + " for path: " + filter);
            }
            signalProcessors.put(filter, newConfigs);
        }
    }


    //======================================================================================================================
    // Inner Classes
    //======================================================================================================================
    public static class StartupReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to the boot-completed broadcast, and for that broadcast it only writes a
            // log line.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Logger.log(TAG, 20, "force loop service manager to restart");
            }
        }
    }
}
