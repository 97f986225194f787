/*
 * Static helpers over Android system services: package versions, opening a web page, the active
 * network, a remote file's size from a HEAD request and a local file's MD5. Failures give fixed
 * values (0, "", -1 or null) in place of exceptions.
 */
package com.norrirel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.garrania.support.App;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Package, network, download-size and file-hash helpers for the update and the Lua bridge.
 */
public class Util {
    private static final String TAG = "MoonUtil";

    public static int getVersionCode(Context context, String packageName) {
        try {
            // A package that is not installed throws NameNotFoundException, which is reported as
            // version 0.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getAPKVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void openWebWithURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The activity is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }

    /** The active network's ConnectivityManager type, or -1 when there is none. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // -1 cannot clash with ConnectivityManager's type constants, which are zero or more; for
        // example TYPE_WIFI is 1.
        return info == null ? -1 : info.getType();
    }

    public static boolean getNetworkState(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as having no network, not as an error.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The Content-Length the address reports, or -1 when it can't be had. */
    public static long getOnlineFileSize(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("HEAD");
            // getContentLengthLong is itself -1 when the response has no Content-Length header, so
            // that case matches the failure value.
            return conn.getContentLengthLong();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The file's MD5 in lower-case hex, or null when it can't be read. */
    public static String getMD5FilePath(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x prints a negative byte as its unsigned value, so -1 becomes "ff"; the
                // 16-byte digest always gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Also null when the MD5 algorithm is unavailable.
            return null;
        }
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void logI(String tag, String message) {
        Log.i(tag, message);
    }
}
