/*
 * Drives a self-renewing one-shot alarm. start sets an alarm pingIntervalSeconds ahead; when it
 * fires, HealthCheckAlarmReceiver posts a sticky HealthCheckAlarmEvent, and onHealthCheckEvent
 * sets the next alarm. The constructor already registers with EventBus, and stop cancels the
 * pending alarm and unregisters. Every scheduling cancels the previous alarm first, so at most one
 * is pending for this request code.
 */
package com.dranetec.sdk.service.healthcheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dranetec.sdk.logging.Logger;
import com.dranetec.sdk.settings.ServerConfig;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Keeps a single alarm repeating at config.ping.pingIntervalSeconds. Each firing schedules the next,
 * until stop() cancels it.
 */
public class HealthCheckScheduler {

    private final Context context;
    private final ServerConfig config;
    private static final String TAG = "HealthCheckScheduler";

    public HealthCheckScheduler(Context context, ServerConfig config) {
        this.context = context;
        this.config = config;
        // The subscriber is sticky, so registering here delivers any HealthCheckAlarmEvent
        // EventBus still holds. That schedules an alarm even before start is called.
        EventBus.getDefault().register(this);
    }

    /**
     * The sticky event is never removed here, so EventBus keeps it and delivers it again to the
     * next scheduler that registers.
     */
    @Subscribe(sticky = true)
    public void onHealthCheckEvent(HealthCheckAlarmEvent healthCheckEvent) {
        Logger.info(TAG, "received healthCheck event from alarm");

        //schedule the next health check alarm
        scheduleAlarm();
    }

    public void start(){
        Logger.info(TAG, "started healthCheck service");
        scheduleAlarm();
    }

    //for normal stop
    public void stop(){
        Logger.info(TAG, "stopping healthCheck service");
        cancelAlarm();
        EventBus.getDefault().unregister(this);
    }

    private void scheduleAlarm() {
        // For example, an interval of 60 seconds gives 60000.
        final long delayMillis = config.ping.pingIntervalSeconds * 1000;
        // Without an AlarmManager no alarm is set, and the chain of alarms ends here.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;

        // Uses wall-clock time, matching the RTC_WAKEUP alarm type used below.
        long alarmTime = Calendar.getInstance().getTimeInMillis() + delayMillis;
        // Clears any alarm already pending for this PendingIntent before setting the new time.
        cancelAlarm();
        // From API 23 the exact alarm may also fire while the device is idle. API 21 and 22 use an
        // alarm clock entry with no show intent, and older versions use setExact.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, alarmTime,
                    getAlarmPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(alarmTime, null),
                    getAlarmPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        } else {
            Logger.info(TAG, "starting one time healthCheck alarm");
            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP, alarmTime,
                    getAlarmPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }
    }

    private void cancelAlarm() {
        Logger.info(TAG, "removing one time healthCheck alarm");
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and in that case
            // there is nothing to cancel.
            PendingIntent pendingIntent = getAlarmPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception occurred while removeHealthCheckAlarm: " + e.getMessage());
        }
    }

    private static PendingIntent getAlarmPendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, HealthCheckAlarmReceiver.class);
        // The fixed request code 42 and the same explicit Intent yield the same PendingIntent each
        // time. That lets cancelAlarm find the alarm scheduleAlarm set.
        return PendingIntent.getBroadcast(context, 42, intent, flags);
    }
}
