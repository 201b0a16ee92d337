/*
 * Schedules a one-shot wake-up alarm an hour or a day ahead through AlarmManager, and calls
 * LoopSDK.forceSync when the broadcast arrives. The two public setters differ only in the delay
 * they pass to setAlarm.
 */
package ms.loop.loopsdk.signal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.util.Logger;

/**
 * Uploads queued signals when its alarm fires. There is one sync alarm: setting it again replaces
 * the earlier one.
 */
public class SyncAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SyncAlarmBroadcastReceiver.class.getSimpleName();
    private static final long ONE_HOUR = AlarmManager.INTERVAL_HOUR;
    private static final long ONE_DAY = AlarmManager.INTERVAL_DAY;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, 20, "onReceive()");
        LoopSDK.forceSync();
    }

    public static void setAlarmDailySync(Context context) {
        setAlarm(context, ONE_DAY);
        Logger.log(TAG, 20, "set sync alarm for one day");
    }

    public static void setAlarmOneHour(Context context) {
        setAlarm(context, ONE_HOUR);
        Logger.log(TAG, 20, "set sync alarm for one hour");
    }

    private static void setAlarm(Context context, long delay) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncAlarmBroadcastReceiver.class);
        // The same component intent and request code 0 give the same PendingIntent each time, so
        // am.set replaces the pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Counted from boot including sleep, so wall-clock changes do not shift it; WAKEUP wakes
        // the device. The alarm fires once.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
    }
}
