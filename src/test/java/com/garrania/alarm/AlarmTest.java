/*
 * Runs MyAlarm and AlarmReceiver under Robolectric against a local HTTP server that serves
 * alarmList.txt from a temporary folder. Each test seeds the "app" preferences with a zero delay
 * and the list's URL, then rewrites the list file to change what the server returns. It then
 * checks the alarms scheduled on the shadow AlarmManager, the list saved in preferences and the
 * notifications posted.
 */
package com.garrania.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrania.support.GameActivity;
import com.garrania.support.LoadingFragmentTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private HttpServer server;
    private File list;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below to build the list URL.
        server = UpdateServer.start(0, folder.getRoot());
        list = folder.newFile("alarmList.txt");
        prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
        // The delay is seeded as 0 before each test; the second test removes it to cover a fire
        // with no seed.
        prefs.edit().putLong(MyAlarm.DELAYTIMENAME, 0)
                .putString(MyAlarm.ALARM_LIST_URL_NAME, "http://127.0.0.1:" + server.getAddress().getPort()
                        + "/alarmList.txt").commit();
    }

    @After
    public void tearDown() {
        // A stop delay of 0 frees the port at once.
        server.stop(0);
    }

    /**
     * Builds one alarm entry whose title, content and notifyType come from flag: flag 1 gives
     * "t1", "c1" and 30001, repeating every 24 hours when repeat is true.
     */
    private static String alarm(int flag, int hour, int minute, boolean repeat) {
        return "{\"title\":\"t" + flag + "\",\"content\":\"c" + flag + "\",\"hour\":" + hour + ",\"minute\":"
                + minute + ",\"repeat\":" + repeat + ",\"interval\":24,\"alarm_flag\":" + flag + ",\"notifyType\":3000" + flag + "}";
    }

    private void serve(String json) throws Exception {
        // The file holds URL-encoded JSON; the check on the saved list shows that MyAlarm stores
        // the decoded text.
        Files.write(list.toPath(), URLEncoder.encode(json, "utf-8").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aListSetsEachAlarmAtItsNextTimeAndALaterListCancelsTheDroppedOne() throws Exception {
        Calendar now = Calendar.getInstance();
        // Wraps at midnight, so from 23:40 the event is set for 00:05 the next day, which is still
        // within a day.
        int nextHour = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        // The current minute counts as passed: that alarm goes to tomorrow.
        String daily = alarm(1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
        serve("{\"daily\":" + daily + ",\"event\":" + alarm(2, nextHour, 5, false) + "}");
        assertTrue(MyAlarm.registerAwakeService(app));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            long ahead = alarm.triggerAtTime - System.currentTimeMillis();
            // Every trigger lies in the future and no more than a day ahead.
            assertTrue(ahead > 0 && ahead <= MyAlarm.DAY);
            if (intent.getStringExtra(MyAlarm.ALARM_NAME).equals("daily")) {
                assertEquals(24 * MyAlarm.HOUR, alarm.interval);
                // The daily alarm's hour and minute are the current ones, so its next time is
                // tomorrow, more than 23 hours ahead, repeating every 24 hours.
                assertTrue(ahead > 23 * MyAlarm.HOUR);
                assertEquals("t1", intent.getStringExtra(MyAlarm.TITLE));
            } else {
                assertEquals(0, alarm.interval);
                assertEquals(nextHour, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(5, at.get(Calendar.MINUTE));
                assertEquals("t2", intent.getStringExtra(MyAlarm.TITLE));
            }
        }

        // A second list without the event must cancel that alarm, leave only the daily one and
        // replace the saved list.
        serve("{\"daily\":" + daily + "}");
        assertTrue(MyAlarm.registerAwakeService(app));
        alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals("daily", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra(MyAlarm.ALARM_NAME));
        assertEquals("{\"daily\":" + daily + "}", prefs.getString(MyAlarm.ALARMLIST_LOCAL, ""));
    }

    @Test
    public void aFailedFetchInAFreshProcessKeepsTheSavedListAndAFiredAlarmWithNoSeedStillReRegisters()
            throws Exception {
        String saved = "{\"event\":" + alarm(2, 9, 5, false) + "}";
        prefs.edit().putString(MyAlarm.ALARMLIST_LOCAL, saved).commit();
        // Clearing the static list acts like a fresh process, so only the preferences still hold
        // the earlier list.
        MyAlarm.alarmList = null;
        // With the file gone the fetch fails, registration returns false and the saved list must
        // stay as it was.
        list.delete();
        assertFalse(MyAlarm.registerAwakeService(app));
        assertEquals(saved, prefs.getString(MyAlarm.ALARMLIST_LOCAL, ""));

        // With no delay seed, a fired alarm must still start a re-registration, which the test
        // waits on until the saved list becomes "{}".
        prefs.edit().remove(MyAlarm.DELAYTIMENAME).commit();
        new AlarmReceiver().onReceive(app, fired(30001));
        LoadingFragmentTest.waitFor(() -> "{}".equals(prefs.getString(MyAlarm.ALARMLIST_LOCAL, "")));
    }

    private Intent fired(int notifyType) {
        return new Intent(app, AlarmReceiver.class).putExtra(MyAlarm.TITLE, "领取体力")
                .putExtra(MyAlarm.CONTENT, "体力已发放").putExtra(MyAlarm.NOTIFY_TYPE, notifyType);
    }

    private void setForeground(boolean foreground) {
        // The shadow ActivityManager then reports a single process for the app, either in the
        // foreground or cached in the background.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    @Test
    public void aFiredAlarmNotifiesOnlyInTheBackgroundAndNotForNotifyTypeMinusOne() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Neither a fire in the foreground nor a notifyType of -1 may post anything.
        setForeground(true);
        new AlarmReceiver().onReceive(app, fired(30001));
        setForeground(false);
        new AlarmReceiver().onReceive(app, fired(-1));
        assertEquals(0, shadowOf(nm).size());

        new AlarmReceiver().onReceive(app, fired(30001));
        // The notification uses the notifyType as its id and carries the intent's title and text.
        // It cancels itself on tap and opens GameActivity.
        Notification notification = shadowOf(nm).getNotification(30001);
        assertEquals("领取体力", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("体力已发放", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(GameActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
