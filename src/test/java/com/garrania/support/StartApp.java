package com.garrania.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Date;

import updateserver.UpdateServer;

/**
 * The start example (README): runs the update-server stand-in with its sample folder, gives the
 * device an IMEI as a phone has, launches the manifest's launcher activity under Robolectric,
 * lets the loading screen work, and prints what the screen holds, the reminders set from the
 * server's alarm list, and what reached Lua. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The folder path is relative to the working directory of the test run.
        UpdateServer.start(Uri.parse(App.getMetaStr("SERVER_ROOT_URL")).getPort(), new File("stubs/server"));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000009");
        // Asking the package manager for the launch intent follows the manifest, so the launcher
        // class is not fixed in this code.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Reaching the deadline is not a failure: the screen is printed as it is at that point.
        for (long end = SystemClock.uptimeMillis() + 15000; ShadowDialog.getLatestDialog() == null
                && activity.getFragmentManager().findFragmentByTag("loadingFrag") != null
                && SystemClock.uptimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== launched " + launcher.getName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }
        // The loop body is empty and, unlike the loop above, does not idle the main looper; it
        // only waits for the preference to be written.
        for (long end = SystemClock.uptimeMillis() + 5000; app.getSharedPreferences("app", 0)
                .getString("alarmlist", "").isEmpty() && SystemClock.uptimeMillis() < end; Thread.sleep(50)) {
        }
        System.out.println("== alarms ==");
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The interval is in milliseconds, so 86400000 prints "every 24 h". Integer division
            // prints "0 h" for intervals under one hour, and one-shot alarms (interval 0) print no
            // repeat.
            System.out.println(intent.getStringExtra("alarm_name") + " \"" + intent.getStringExtra("title") + "\" at "
                    + new Date(alarm.triggerAtTime) + (alarm.interval > 0 ? ", every " + alarm.interval / 3600000 + " h" : ""));
        }
        System.out.println("== reached Lua ==");
        // The Lua bridge stub logs each call under this tag, so these lines are the strings the
        // app sent to Lua.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            System.out.println(item.msg);
        }
    }

    /**
     * Prints the tree depth first, two spaces deeper per level. A view that is not visible is
     * skipped together with all its children. The id name is shown only for views that have an id,
     * and the text only for TextViews and their subclasses.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
