/*
 * Keeps the application context in a static field once onCreate runs, and reads the manifest's
 * application meta-data by key through it. getMetaStr and getMetaInt need onCreate to have run
 * first. Any exception, including a missing meta-data bundle, is printed and becomes "" or -1.
 */
package com.garrania.support;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class App extends Application {
    static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this.getApplicationContext();
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    static public Context getContext() {
        return sContext;
    }

    public static String getMetaStr(String key) {
        try {
            ApplicationInfo ai = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getMetaInt(String key) {
        try {
            ApplicationInfo ai = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for an absent key, so -1 only comes from a caught exception.
            return ai.metaData.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
