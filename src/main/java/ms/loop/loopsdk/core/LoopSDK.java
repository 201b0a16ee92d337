package ms.loop.loopsdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.UUID;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SyncAlarmBroadcastReceiver;
import ms.loop.loopsdk.signal.SyncScheduleExecutorService;
import ms.loop.loopsdk.util.Logger;
import ms.loop.loopsdk.util.LoopError;
import ms.loop.loopsdk.util.State;

/**
 * Public entry point of the Loop SDK library.
 */
public class LoopSDK {
    private static final String TAG = LoopSDK.class.getSimpleName();

    // -----------------------------------------------------------------------------------

    /* Library fields */

    private static ILoopSDKCallback applicationCallback = null;

    private static boolean isInitialized = false;

    /**
     * True from initialize until the background login completes or fails.
     */
    private static volatile boolean isLoggingIn = false;

    private static String contextId;

    private static int signalsSentInCurrentSync = 0;     // count of total signals sent in single sync process
    private static int signalsDeletedInCurrentSync = 0;  // count of total signals deleted in single sync process
    /**
     * True only between chained batches of one sync; while true, sendSignalBatch keeps adding to
     * the counters instead of zeroing them.
     */
    private static boolean batching = false;

    /**
     * SIGNAL_BATCH_UPLOAD_SIZE is the default that resetSignalBatchUploadSize restores;
     * signalBatchUploadSize is the working value that reduceSignalBatchUploadSize halves.
     */
    public static int SIGNAL_BATCH_UPLOAD_SIZE = 25;
    public static int signalBatchUploadSize = SIGNAL_BATCH_UPLOAD_SIZE;

    /**
     * Keys under which these values are persisted in State.
     */
    public static final String USER_ID = "userId";
    public static final String DEVICE_ID = "deviceId";
    public static final String CLIENT_ID = "clientId";
    public static final String USER_TOKEN = "userToken";

    /* Library properties */

    public static Context applicationContext = null;
    public static String clientId;
    public static String userId;
    public static String deviceId;
    public static String appToken;
    public static String userToken;
    public static String appId;

    // -----------------------------------------------------------------------------------

    /**
     * Namespace for Signals of the Loop SDK library.
     */
    public static final String LOOP_SDK_NAMESPACE = "/loop/runtime";

    // -----------------------------------------------------------------------------------


    public static void initialize(Context applicationContext, String appId, String appToken, String userId, String deviceId) {
        // The ids are stored and persisted before the three-argument initialize runs, so its empty
        // checks see them and do not load stored values over them. They are persisted even if that
        // call then returns early for a missing appId or appToken.
        LoopSDK.applicationContext = applicationContext;

        setUserId(userId);
        setDeviceId(deviceId);

        initialize(applicationContext, appId, appToken);
    }

    /**
     * Public method to initialize the library. Starts the {@see LoopServiceManager}.
     * @param applicationContext
     * @param appId
     * @param appToken
     */
    public static void initialize(Context applicationContext, String appId, String appToken) {
        // With a missing appId or appToken nothing is set, isInitialized stays false and no
        // callback fires.
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appToken)) {
            Logger.log(TAG, 40, "Unable to initialize Loop SDK without a valid AppID and a valid AppToken.");
            return;
        }

        // isInitialized becomes true only in completeInitialization, which runs after login on
        // another thread, so a second call before login finishes is stopped by isLoggingIn.
        if (!isInitialized && !isLoggingIn) {
            Logger.log(TAG, 20, "initialized");

            LoopSDK.applicationContext = applicationContext;
            LoopSDK.appId = appId;
            LoopSDK.appToken = appToken;

            // read all values from State
            if(TextUtils.isEmpty(userId)) {
                // Values already set by the five-argument overload take precedence over persisted
                // ones.
                userId = State.getString(USER_ID);
            }
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = State.getString(DEVICE_ID);
            }
            userToken = State.getString(USER_TOKEN);
            clientId = State.getString(CLIENT_ID);
            // The client id is generated once and persisted; later starts reuse the stored value.
            if(TextUtils.isEmpty(clientId)) {
                setClientId(createClientId());
            }

            // The application context must implement ILoopSDKCallback, or this cast throws after
            // state is loaded but before the service is started.
            applicationCallback = (ILoopSDKCallback) applicationContext;
            if (!LoopServiceManager.isStarted()) {
                Intent intent = new Intent(applicationContext, LoopServiceManager.class);
                // false tells LoopServiceManager.onStartCommand not to complete initialization
                // itself; the login flow below does that.
                intent.putExtra("initialized", false);
                applicationContext.startService(intent);
            }

            // Returns at once; initialization completes or fails later on a background thread.
            isLoggingIn = true;
            userLogIn();

        } else {
            Logger.log(TAG, 30, "initialize() called when already initialized");
        }
    }

    public static void createTestSignal() {
        Signal signal = new Signal();
        // The "/test" path with the "/system" namespace matches the SignalConfig entry that
        // LoopServiceManager adds on start.
        signal.initialize("/test", "manual/user");
        signal.namespace = "/system";
        processSignal(signal);
    }

    public static void processSignal(Signal signal) {
        LoopServiceManager.processSignal(signal);
    }

    /**
     * The alarm, the scheduler and the callback happen once per process; repeated calls, such as
     * from service restarts, only keep the flag true.
     */
    public static void completeInitialization() {
        if (!isInitialized) {
            // register for signal sync every day
            SyncAlarmBroadcastReceiver.setAlarmDailySync(applicationContext);

            // set up scheduler to periodically send signals
            SyncScheduleExecutorService.startScheduledExecuteService();

            onInitialized();
        }

        isInitialized = true;
        isLoggingIn = false;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void onInitialized() {
        if (applicationCallback != null) {
            // The application callback runs on the AsyncTask background executor, never on the
            // caller's thread.
            AsyncTask.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            applicationCallback.onInitialized();
                        }
                    }
            );
        }
    }

    public static void onServiceStatusChanged(final String provider, final String status, final Bundle extras) {
        if (applicationCallback != null) {
            AsyncTask.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            applicationCallback.onServiceStatusChanged(provider, status, extras);
                        }
                    }
            );
        }
    }

    public static void onInitializeFailed(final LoopError error) {
        isLoggingIn = false;
        if (applicationCallback != null) {
            AsyncTask.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            applicationCallback.onInitializeFailed(error);
                        }
                    }
            );
        }
    }

    /**
     * TODO: implement logic to determine whether the current userToken is expired.
     * @param userToken
     * @return
     */
    private static boolean isTokenExpired(String userToken) {
        // We are not yet tracking the issue time for user Token. Assuming it won't expire.
        // TODO: When we start using this logic, remember to add code to set State with new
        // userToken if token expired and new one returned from server.
        return false;
    }

    /**
     * Registers and/or logs in the user as needed, then completes initialization.
     */
    public static void userLogIn() {
        // Registration and login are network calls, so they run off the calling thread and
        // initialize can be called from the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Case 1: no userId or deviceId known yet
                if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
                    // Case 2: register this user with Loop Server, then log in
                    LoopApiHelper.postUserRegistration(new ILoopServiceCallback<Void>() {

                        @Override
                        public void onSuccess(Void aVoid) {
                            // register success
                            LoopApiHelper.postUserLogin(new ILoopServiceCallback<Void>() {

                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Initialization completes only after both registration and
                                    // login succeed; either failure reports onInitializeFailed and
                                    // leaves isInitialized false.
                                    completeInitialization();
                                }

                                @Override
                                public void onError(final LoopError error) {
                                    onInitializeFailed(error);
                                }
                            });
                        }

                        @Override
                        public void onError(final LoopError error) {
                            onInitializeFailed(error);
                        }
                    });

                    // Registration is always followed by login, so the token check below is
                    // skipped.
                    return;
                }

                // Case 3: we don't have a user token or we have
                // a token that has expired, ask Loop Server for one.
                if(TextUtils.isEmpty(userToken) || isTokenExpired(userToken)) {
                    // The user is known but has no token, so only login is needed.
                    LoopApiHelper.postUserLogin(new ILoopServiceCallback<Void>() {

                        @Override
                        public void onSuccess(Void aVoid) {
                            completeInitialization();
                        }

                        @Override
                        public void onError(final LoopError error) {
                            onInitializeFailed(error);
                        }
                    });

                    return;
                }

                // Case 4: we have a valid user token, good to go
                completeInitialization();
            }
        }).start();

    }

    // ////////////////////////////////////////////////////////////////////
    // State methods
    // ////////////////////////////////////////////////////////////////////

    public static void setClientId(String clientId) {
        LoopSDK.clientId = clientId;
        State.set(CLIENT_ID, clientId);
    }


    public static void setUserId(String userId) {
        State.set(USER_ID, userId);
        LoopSDK.userId = userId;
    }


    public static void setDeviceId(String deviceId) {
        State.set(DEVICE_ID, deviceId);
        LoopSDK.deviceId = deviceId;
    }


    public static void setUserToken(String userToken) {
        State.set(USER_TOKEN, userToken);
        LoopSDK.userToken = userToken;
    }

    // ////////////////////////////////////////////////////////////////////
    // Utils methods
    // ////////////////////////////////////////////////////////////////////


    public static String getContextId() {
        return contextId;
    }

    /**
     * Generate a new context id using UUID.
     */
    public static void resetContextId() {
        // Each call replaces the id; getContextId returns null until this has run once.
        contextId = UUID.randomUUID().toString();
    }

    /**
     * Uploads up to signalBatchUploadSize queued signals; a full batch triggers the next batch, a
     * short one ends the sync and sets the daily alarm.
     */
    public static void sendSignalBatch() {
        // Get this batch once, and use it through out the flow.
        final Collection<Signal> signals = Signal.getNextSignals(signalBatchUploadSize);

        // Counters are zeroed at the start of a sync but not between chained batches of the same
        // sync.
        if(!batching) {
            signalsSentInCurrentSync = 0;
            signalsDeletedInCurrentSync = 0;
        }

        // ignore empty signals sending
        if(signals.size() > 0){
            // An empty queue posts nothing; only after a chained batch does it set the alarm.
            LoopApiHelper.postSignals(signals, new ILoopServiceCallback<Integer>() {
                @Override
                public void onSuccess(Integer signalsUploaded) {
                    // Signals are deleted only after the server confirms; on error they stay
                    // queued for the retry.
                    int signalsDeleted = Signal.deleteNextSignals(signals);
                    signalsSentInCurrentSync += signalsUploaded;
                    signalsDeletedInCurrentSync += signalsDeleted;

                    // check if we need to send another batch of signals to the server
                    if(signalsUploaded == signalBatchUploadSize) {
                        // A full batch means more may remain: with size 25, 25 uploaded starts
                        // another batch and 10 uploaded ends the sync. The comparison uses the
                        // current size, so 12 of a reduced size of 12 continues and then restores
                        // 25.
                        batching = true;
                        resetSignalBatchUploadSize();
                        sendSignalBatch();
                    } else {
                        // this means that the number of signals uploaded < signal batch size,
                        // which means that the last batch has been uploaded. This implies that we can reset
                        // batching to be false and set the next alarm.

                        batching = false;
                        SyncAlarmBroadcastReceiver.setAlarmDailySync(applicationContext);
                    }
                    Logger.log(TAG, 20, "Uploaded " + signalsUploaded + " signals");
                }

                @Override
                public void onError(LoopError error) {
                    // A failed upload is retried in an hour rather than a day; the retry is a new
                    // sync with its own counters.
                    batching = false;
                    SyncAlarmBroadcastReceiver.setAlarmOneHour(applicationContext);
                }
            });
        } else if (batching) {
            // the previous full batch was the last one: end the sync as a short batch does
            batching = false;
            SyncAlarmBroadcastReceiver.setAlarmDailySync(applicationContext);
        }
    }


    //======================================================================================================================
    // Public / Protected Methods
    //======================================================================================================================

    public static void forceSync(){
        // Does nothing until initialization has completed.
        if(isInitialized())
            sendSignalBatch();
    }

    /**
     * @param serviceTag long and short tag for listener
     * @param filters
     * @param listener
     */
    public static void registerSignalListener(String serviceTag, String[] filters, ISignalListener listener) {
        LoopServiceManager.registerSignalListener(serviceTag, filters, listener, null);
    }


    /**
     * @param serviceTag long and short tag for listener
     * @param filter
     * @param listener
     */
    public static void registerSignalListener(String serviceTag, String filter, ISignalListener listener) {
        registerSignalListener(serviceTag, filter, listener, null);
    }


    /**
     * @param serviceTag long and short tag for listener
     * @param listener
     */
    public static void registerSignalListener(String serviceTag, ISignalListener listener) {
        registerSignalListener(serviceTag, listener, null);
    }


    /**
     * @param serviceTag
     * @param listener
     */
    public static void registerSignalListener(String serviceTag, ISignalListener listener, Looper looper) {
        // "*" is the filter used when none is given; removeSignalListener removes only
        // registrations under this filter.
        registerSignalListener(serviceTag, "*", listener, looper);
    }


    /**
     * @param tag
     * @param filter
     * @param listener
     */
    public static void registerSignalListener(String tag, String filter, ISignalListener listener, Looper looper) {
        String[] filters = {filter};
        LoopServiceManager.registerSignalListener(tag, filters, listener, looper);
    }


    /**
     * @param tag
     */
    public static void removeSignalListener(String tag) {
        // Removes only registrations made under "*"; those made with specific filters stay.
        LoopServiceManager.removeSignalListener(tag, "*");
    }


    /**
     * @param tag
     * @param filters
     * @param signalProcessor
     */
    public static void registerSignalProcessor(String tag, String[] filters, ISignalProcessor signalProcessor) {
        LoopServiceManager.registerSignalProcessor(tag, filters, signalProcessor, null);
    }


    /**
     * @param tag
     * @param filter
     * @param signalProcessor
     */
    public static void registerSignalProcessor(String tag, String filter, ISignalProcessor signalProcessor) {
        registerSignalProcessor(tag, filter, signalProcessor, null);
    }


    /**
     * @param tag
     * @param signalProcessor
     */
    public static void registerSignalProcessor(String tag, ISignalProcessor signalProcessor) {
        registerSignalProcessor(tag, signalProcessor, null);
    }


    /**
     * @param tag
     * @param signalProcessor
     * @param looper
     */
    public static void registerSignalProcessor(String tag, ISignalProcessor signalProcessor, Looper looper) {
        registerSignalProcessor(tag, "*", signalProcessor, looper);
    }


    /**
     * @param tag
     * @param filter
     * @param signalProcessor
     * @param looper
     */
    public static void registerSignalProcessor(String tag, String filter, ISignalProcessor signalProcessor, Looper looper) {
        String[] filters = {filter};
        LoopServiceManager.registerSignalProcessor(tag, filters, signalProcessor, looper);
    }


    /**
     * @param tag
     */
    public static void removeSignalProcessor(String tag) {
        LoopServiceManager.removeSignalProcessor(tag, "*");
    }


    public static void reduceSignalBatchUploadSize() {
        // Halving goes 25, 12, 6, 3, 1, 0; at 0 one queued signal is dropped and the size returns
        // to the default.
        signalBatchUploadSize = signalBatchUploadSize / 2;
        Logger.log(TAG, 30, "Reducing signal batch upload size to: " + signalBatchUploadSize);

        if (signalBatchUploadSize < 1) {
            // No batch size can carry this signal, so one queued signal is dropped to let the rest
            // upload.
            Signal.deleteNextSignals(1L);

            // reset signal batch upload back to default
            resetSignalBatchUploadSize();

            Logger.log(TAG, 40,
                    "Unable to send single signal payload. " +
                            "Deleting that signal in order to continue upload.");
        }
    }


    public static void resetSignalBatchUploadSize() {
        Logger.log(TAG, 20, "reset signal batch upload size from: " + signalBatchUploadSize + " to: " +
                SIGNAL_BATCH_UPLOAD_SIZE);
        signalBatchUploadSize = SIGNAL_BATCH_UPLOAD_SIZE;
    }

    public static String getLibraryVersion() {
        return "2.0.0-rc4";
    }

    /**
     * Generates a UUID based on Android ID if possible, otherwise on the telephony device id,
     * falling back to a random UUID.
     *
     * @param context
     * @return
     */
    private static String createClientId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        /*
        * "9774d56d682e549c" is a known ANDROID_ID value shared by many devices,
        * so it cannot identify a single device.
        */
        UUID uuid = null;
        try {
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                final TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                final String deviceId = tm.getDeviceId();

                if (deviceId != null) {
                    uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                } else {
                    // A random id cannot be reproduced, which is why the result is persisted as
                    // clientId.
                    uuid = UUID.randomUUID();
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.log(TAG, 40, e.toString());
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run.
            throw new RuntimeException(e);
        }

        return uuid.toString();
    }

    private static String createClientId() {
        return createClientId(applicationContext);
    }

}
