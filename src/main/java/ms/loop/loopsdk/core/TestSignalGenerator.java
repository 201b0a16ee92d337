/*
 * Emits a test signal about once a minute using a chain of one-shot alarms. initialize schedules
 * the first alarm; each broadcast then creates a /system /test signal through
 * LoopSDK.createTestSignal and schedules the next alarm. Both alarm methods read
 * LoopSDK.applicationContext, so LoopSDK must be initialized first.
 */
package ms.loop.loopsdk.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ms.loop.loopsdk.util.Logger;

public class TestSignalGenerator extends BroadcastReceiver {
    private static final String TAG = TestSignalGenerator.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LoopSDK.createTestSignal();
        // Rescheduling on each broadcast keeps the chain alive; without it only one test signal
        // would be sent.
        setupAlarm();

        Logger.log(TAG, 20, "onReceive()");
    }


    public static void initialize() {
        setupAlarm();
    }

    private static void setupAlarm() {
        Context context = LoopSDK.applicationContext;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, TestSignalGenerator.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // The cancel builds the same component intent with request code 0, so it matches this
        // alarm's PendingIntent and at most one alarm stays pending.
        cancelAlarm();

        long ONE_MINUTE = 60000L;
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. For example, at 120000 ms
        // since boot the next broadcast is due at 180000 ms.
        long nextTime = SystemClock.elapsedRealtime() + ONE_MINUTE;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, pi);
        Logger.log(TAG, 20, "set alarm manager for one minute");
    }

    private static void cancelAlarm() {
        Context context = LoopSDK.applicationContext;

        Intent intent = new Intent(context, TestSignalGenerator.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        Logger.log(TAG, 20, "cancel alarm manager");
    }
}
