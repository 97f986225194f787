package com.garrania.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norrirel.utils.HttpUtil;
import com.norrirel.utils.Util;
import com.garrania.support.Config;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules AlarmManager alarms from a JSON list the server sends. The last registered list is
 * saved so that alarms missing from a new list can be cancelled.
 */
public class MyAlarm
{

    private static SharedPreferences mAppPreferences;

    /**
     * 注册周期唤醒服务
     *
     * @param context
     * @return
     */
    public static synchronized boolean registerAwakeService(Context context) {

        // getAlarmList does a blocking HTTP fetch, so this must run off the main thread, as
        // initAlarm and AlarmReceiver do. It is synchronized because both can run it and they
        // share the static lists.
        mAppPreferences = context.getSharedPreferences("app",
                Context.MODE_PRIVATE);

        //初始化闹钟集合
        // A failed fetch with no earlier list (a fresh process) keeps the saved alarms as they are.
        if (getAlarmList() == null)
            return false;

        if (!isValid(alarmList))
            alarmList = new JSONObject();

        Util.logI("alarm ", "mtsg" + alarmList.toString());

        try {
            // 从本地获取存储的闹钟list,如果存在则取消该list中不再需要的闹钟
            String out = mAppPreferences.getString(ALARMLIST_LOCAL, "");
            if (out != null && !out.trim().equals(""))
                MyAlarm.alarmListTemp = new JSONObject(out);

            // 遍历注册闹钟
            Iterator<String> ite = alarmList.keys();
            while (ite.hasNext()) {
                String alarm_name = ite.next();
                JSONObject trip = new JSONObject(alarmList.getString(alarm_name));
                boolean repeat = trip.getBoolean(REPEAT);
                if (alarmListTemp != null)
                    alarmListTemp.remove(alarm_name);
                if (repeat) {
                    registerAwakeServiceRepeat(context, alarm_name, trip
                            .getString(TITLE), trip.getString(CONTENT), trip
                            .getInt(ALARM_FLAG), trip.getInt(TRIP_HOUR),
                            trip.getInt(TRIP_MIN), trip.getInt(INTERVAL) * HOUR, false, trip.getInt(NOTIFY_TYPE));
                } else {
                    registerAwakeService(context, alarm_name, trip
                            .getString(TITLE), trip.getString(CONTENT), trip
                            .getInt(ALARM_FLAG), trip.getInt(TRIP_HOUR),
                            trip.getInt(TRIP_MIN), false, trip.getInt(NOTIFY_TYPE));
                }
            }
            // 如果本地闹钟存在就取消该闹钟
            ite = alarmListTemp.keys();
            while (ite.hasNext()) {
                String alarm_name = ite.next();
                JSONObject trip = new JSONObject(alarmListTemp.getString(alarm_name));
                boolean repeat = trip.getBoolean(REPEAT);
                if (repeat) {
                    registerAwakeServiceRepeat(context, alarm_name, trip
                            .getString(TITLE), trip.getString(CONTENT), trip
                            .getInt(ALARM_FLAG), trip.getInt(TRIP_HOUR),
                            trip.getInt(TRIP_MIN), trip.getLong(INTERVAL) * HOUR, true, trip.getInt(NOTIFY_TYPE));
                } else {
                    registerAwakeService(context, alarm_name, trip
                            .getString(TITLE), trip.getString(CONTENT), trip
                            .getInt(ALARM_FLAG), trip.getInt(TRIP_HOUR),
                            trip.getInt(TRIP_MIN), true, trip.getInt(NOTIFY_TYPE));
                }
            }
            SharedPreferences.Editor edit = mAppPreferences.edit();
            // The new list is saved only after both loops finish, so the next run compares against
            // it.
            edit.putString(ALARMLIST_LOCAL, alarmList.toString());
            edit.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error this returns before saving, so the stored list stays as it was.
            return false;
        }
        return true;
    }

    /**
     * 开启或关闭一个闹钟
     *
     * @param context    应用程序句柄
     * @param alarm_name 注册名字,用于标记同类的闹钟
     * @param title      显示的标题
     * @param content    显示的内容
     * @param alarm_flag 闹钟标识
     * @param hour       注册的小时
     * @param min        注册的分钟
     * @param cancelOnly 是否有此参数，false为开启，true为关闭
     * @param notifyType
     */
    public static void registerAwakeService(Context context, String alarm_name,
                                            String title, String content, int alarm_flag, int hour, int min, boolean cancelOnly, int notifyType) {
        try {
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra(ALARM_NAME, alarm_name);
            intent.putExtra(TITLE, title);
            intent.putExtra(CONTENT, content);
            intent.putExtra(NOTIFY_TYPE, notifyType);
            // alarm_flag, each alarm's id in the list, is the request code, so every alarm has its
            // own PendingIntent; FLAG_UPDATE_CURRENT keeps its extras current.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    alarm_flag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 取消该闹钟,以便于设置新的闹钟
            am.cancel(pendingIntent);
            if (cancelOnly)
                return;
            // 设置闹钟
            Calendar calendar = calculateAlarm(hour, min);
            long triggerTime = calendar.getTimeInMillis();
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } catch (Exception err) {
        }
    }

    /**
     * 开启或关闭周期闹钟
     *
     * @param context    应用程序句柄
     * @param alarm_name 注册名字,用于标记同类的闹钟
     * @param title      显示的标题
     * @param content    显示的内容
     * @param alarm_flag 闹钟标识
     * @param hour       注册的小时
     * @param min        注册的分钟
     * @param interval   注册的间隔毫秒
     * @param cancelOnly 是否有此参数，false为开启，true为关闭
     * @param notifyType
     */
    public static void registerAwakeServiceRepeat(Context context,
                                                  String alarm_name, String title, String content, int alarm_flag,
                                                  int hour, int min, long interval, boolean cancelOnly, int notifyType) {
        try {
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra(ALARM_NAME, alarm_name);
            intent.putExtra(TITLE, title);
            intent.putExtra(CONTENT, content);
            intent.putExtra(NOTIFY_TYPE, notifyType);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    alarm_flag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 取消该闹钟,以便于设置新的闹钟
            am.cancel(pendingIntent);
            if (cancelOnly) {
                return;
            }

            // 设置闹钟
            Calendar calendar = calculateAlarm(hour, min);
            long triggerTime = calendar.getTimeInMillis();
            Util.logI("MyAlarm  timer ", interval + " ");
            am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pendingIntent);
        } catch (Exception err) {
        }
    }

    /**
     * 计算距离当前将要注册闹钟的时间
     *
     * @param hour 注册的小时
     * @param min  注册的分钟
     * @return 注册的时间
     */
    static Calendar calculateAlarm(int hour, int min) {

        // Finds the next time at hour:min. The current minute counts as passed: at 09:30, 09:30
        // gives tomorrow, but 09:31 gives today. DAY_OF_YEAR rolls over month and year ends.
        boolean pastTime = false;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        // 获取小时和分钟
        int hour_now = calendar.get(Calendar.HOUR_OF_DAY);
        int min_now = calendar.get(Calendar.MINUTE);
        // 如果注册时间已经过去，设为注册明天
        if (hour < hour_now) {
            pastTime = true;
        } else if (hour == hour_now) {
            if (min <= min_now) {
                pastTime = true;
            }
        }
        if (pastTime) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 与服务端约定的发送时间的区间，单位：小时
     */
    public static final String DELAYTIMENAME = "delaytimename";

    /**
     * 获取服务器下发闹钟间隔(毫秒)
     *
     * @param context
     */
    public static Long getDelayTimeSeed(Context context) {

        mAppPreferences = context.getSharedPreferences("app",
                Context.MODE_PRIVATE);
        // The stored value is in hours, so 3 becomes 10,800,000 ms. A missing key reads as -1, the
        // same value getAlarmList treats as "no alarms".
        long delayHours = mAppPreferences.getLong(DELAYTIMENAME, -1);
        return delayHours * HOUR;
    }

    /**
     * Starts as 3 hours, the unit stored under DELAYTIMENAME. getAlarmList overwrites it with the
     * stored value, or -1.
     */
    public static long delayTimeSeed = 3;

    public static final String ALARM_LIST_URL_NAME = "alarmListURL";

    public static final String ALARM_NAME = "alarm_name";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String TRIP_HOUR = "hour";
    public static final String TRIP_MIN = "minute";
    public static final String REPEAT = "repeat";
    public static final String INTERVAL = "interval";
    public static final String ALARM_FLAG = "alarm_flag";
    public static final String NOTIFY_TYPE = "notifyType";

    // 一秒、一分钟、一小时、一天
    public static final long SECOND = 1000;
    public static final long MIN = 60 * 1000;
    public static final long HOUR = 60 * 60 * 1000;
    public static final long DAY = 24 * 60 * 60 * 1000;

    public static final String ALARMLIST_LOCAL = "alarmlist";

    /**
     * 闹钟列表
     */
    public static JSONObject alarmList;
    /**
     * 为了关闭今天重新开启时，关闭程序运行过程中设置的闹钟(有可能开启的列表将有改变)的临时列表。
     */
    public static JSONObject alarmListTemp = new JSONObject();

    public static JSONObject getAlarmList() {
        try {
            // With no stored seed, the list is empty and nothing is fetched, so every previously
            // saved alarm is cancelled.
            delayTimeSeed = mAppPreferences.getLong(DELAYTIMENAME, -1);
            if (delayTimeSeed == -1) {
                alarmList = new JSONObject();
            } else {
                Config.ALARM_LIST_URL = mAppPreferences.getString(ALARM_LIST_URL_NAME, "");

                Util.logI("MyAlarm ", Config.ALARM_LIST_URL + "  " + delayTimeSeed);
                String result = HttpUtil.get(Config.ALARM_LIST_URL, "");
                // The response is URL-encoded JSON and is decoded as UTF-8 before parsing.
                result = URLDecoder.decode(result, "utf-8");
                alarmList = new JSONObject(result);
            }
        } catch (Exception e) {
            // On a fetch or parse failure alarmList keeps its earlier value, which is null on the
            // first call. registerAwakeService then stops before cancelling or saving anything.
            e.printStackTrace();
        }
        return alarmList;
    }


    public static boolean isValid(JSONObject obj) {
        // A JSONObject never equals a String, so only null or an object with no keys fails.
        return obj != null && !obj.equals("") && obj.length() >= 1;
    }

    public static void initAlarm(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new thread is used because registration does network I/O.
                registerAwakeService(activity);
            }
        }).start();
    }
}
