/*
 * Turns the wake-up broadcasts that MyAlarm schedules into status-bar notifications built from the
 * intent's title, content and notify type. No notification is shown when the app's process is in
 * the foreground or the type is -1. Every receipt also starts a thread that waits a random part of
 * the stored delay and then calls MyAlarm.registerAwakeService, so the alarm schedule is fetched
 * and set again after each alarm.
 */
package com.garrania.alarm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrirel.utils.Util;
import com.garrania.qmtf.mi.R;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String alarmIntent = "android.intent.action.sanguo.MAIN";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Util.logI("AlarmReceiver ", "onReceive");
        // The sleep and the HTTP fetch inside registerAwakeService would block the main thread
        // that onReceive runs on, so both run on a separate thread that onReceive does not wait
        // for.
        new Thread(new Runnable() {

            @Override
            public void run() {
                long delayTime = MyAlarm.getDelayTimeSeed(context);
                Util.logI("AlarmReceiver", delayTime + "  delayTime0  "+ System.currentTimeMillis());
                // Example: a seed of 3 hours is 10,800,000 ms, so the sleep falls anywhere in [0,
                // 10,800,000). With no stored seed (-1 hours) the delay is negative and taken as 0.
                delayTime = (long)(delayTime * Math.random());
                Util.logI("AlarmReceiver", delayTime + "  delayTime1  "+ System.currentTimeMillis());
                try {
					Thread.sleep(Math.max(0, delayTime));
					Util.logI("AlarmReceiver", delayTime + "  delayTime2  "+ System.currentTimeMillis());
					// 注册周期唤醒服务
		            MyAlarm.registerAwakeService(context);
				} catch (InterruptedException e) {
					// An interrupted sleep skips the re-registration for this broadcast.
					e.printStackTrace();
				}
			}
		}).start();
        // This check runs at once, alongside the thread above, so a foreground app gets no
        // notification but its alarms are still re-registered.
        if (isAppOnForeground(context)) {
            Util.logI("AlarmReceiver ", "isAppOnForeground");
            return;
        } else {
            Util.logI("alarm ", "devuser  out" + intent.getStringExtra("alarm_name"));
            String title = intent.getStringExtra(MyAlarm.TITLE);
            // 30001 applies when the extra is absent; the type also becomes the notification id,
            // so alarms sharing a type replace each other's notification.
            int notifyType = intent.getIntExtra(MyAlarm.NOTIFY_TYPE, 30001);
            String content = intent.getStringExtra(MyAlarm.CONTENT);
            // -1 表示不做任何通知
            if (notifyType == -1) {
                return;
            }

            // The content string is used as both ticker text and body text.
            setStatusBar(context, R.drawable.ic_launcher_norrirel, content, title, content, notifyType);
        }
    }

    /**
     * Scans the running processes for one whose name equals the package name and whose importance
     * is IMPORTANCE_FOREGROUND; a null list or no match means background.
     */
    @SuppressWarnings("deprecation")
	public boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) context

        .getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = context.getPackageName();

        List<RunningAppProcessInfo> appProcesses = activityManager

        .getRunningAppProcesses();

        if (appProcesses == null)

        return false;

        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                return true;

            }
        }

        return false;
    }

    public void setStatusBar(Context context, int icon, String tickerText, String title, String contentText, int notifyType) {
        // A tap opens the game and clears the reminder; notifyType is its id.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notifyType, launch, 0))
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifyType, notification);
    }
}
