/*
 * Static helpers that report device and environment details and start an APK install. The details
 * are device id, Wi-Fi MAC, OS version and model, language, network state, last known location and
 * storage path. setContext must be called before the methods that read _context. Until then they
 * throw a NullPointerException, except getMacAddress, which catches it and returns its default.
 */
package com.norrirel.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MoonCommon {
	private static Cocos2dxActivity _context=null;
	//设置当前上下文
	public static void setContext(Cocos2dxActivity context)
	{_context=context;}

	public static String getImei()
	{
		TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
		System.out.println("kong : dev_id = " + tm.getDeviceId());
		return tm.getDeviceId();
	}
	/**
	 * Strips the colons, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff. Any exception, a missing Wi-Fi
	 * service or an empty address yields twelve zeros.
	 */
	public static String getMacAddress() {
		String result = "000000000000";
		try {
			WifiManager wifiManager = (WifiManager) _context
					.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				if (TextUtils.isEmpty(wifiInfo.getMacAddress()))
					return "000000000000";
				
				result = wifiInfo.getMacAddress().replace(":", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static String getAndroidVersion()
	{
		return  Build.VERSION.RELEASE;
	}
	public static String getAndroidModel()
	{
		return  Build.MODEL;
	}

	public static String getPreferredLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	//网络可用判断
	public static int isNetworkConnected() {
		// Gives 1 when an active network exists and reports itself available, and 0 otherwise,
		// including when there is no active network.
		ConnectivityManager conMgr = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = conMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isAvailable()) {
			return 1;
		}
		return 0;
	}
	public static String getLocation() {
		// 获取位置管理器
		LocationManager locationManager;
		String location="nil";
		locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		Location myLocation = null;
		double lat = 0;
		double longt = 0;
		String provider = LocationManager.GPS_PROVIDER;
		// Only cached fixes are read and no location request is made. GPS is preferred, and the
		// network provider is tried only when GPS has no fix.
		myLocation = locationManager.getLastKnownLocation(provider);
		if (myLocation == null) {
			provider = LocationManager.NETWORK_PROVIDER;
			myLocation = locationManager.getLastKnownLocation(provider);
		}
		if (myLocation != null) {
			lat = myLocation.getLatitude();
			longt = myLocation.getLongitude();
			// With %f each value gets six decimals, e.g. 12.500000_34.250000. When neither
			// provider has a fix, "nil" is returned.
			return String.format("%f_%f",lat,longt);
		}
		return location;
	}
	public static String updateVersion(String filename)
	{
		Log.d("fanglog", "filename: " + filename);
		File file = new File(filename);

		long filesize = file.length();
		Log.d("fanglog", "filePath size " + filesize);

		// ACTION_VIEW with the APK MIME type hands the file to the system package installer.
		// FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context.
		Intent newintent = new Intent(Intent.ACTION_VIEW);
		newintent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    	newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(newintent);
		return "hirealok";
	}
	public static String getSdcardPath()
	{
		String sdcardState = Environment.getExternalStorageState();
        if(sdcardState.equals(Environment.MEDIA_MOUNTED))
        {
        	return "/sdcard";
        }
        return Environment.getExternalStorageDirectory().getPath();
	}
	public static String getPlatformName()
	{
		return "测试平台";
	}


}
