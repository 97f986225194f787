/*
 * Holds test-environment switches read from a JSON config string and exposes them through getters,
 * with one public static shared instance. setConfig fills the fields from the JSON, or calls
 * setDefault on empty or malformed input. The test checks then combine the stored flags.
 * getChannelConfig is separate and neither reads nor changes stored state.
 */
package com.garrania.fortest;

import android.util.Log;

import com.norrirel.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ForTest {

	/**
	 * Shared instance. Its description fields stay empty strings until setDefault or setConfig
	 * runs.
	 */
	public static ForTest forTest = new ForTest();

	private String  logTag = getClass().getSimpleName();
	private boolean isTest = false;
	private boolean isWhiteName = false;

	private String testURL = "";
	private String tag = "test";

	private String downloadAPKDes = "";
	private String downloadRESDes = "";

	public void setDefault(){
		isTest = false;
		isWhiteName = false;
		testURL = "";
		tag = "test";
		// Both defaults are String.format-style templates with a single %s placeholder.
		downloadAPKDes = "游戏有重要功能需要更新整包，大小为 %s M";
		downloadRESDes = "        游戏有更新，更新大小为 %s M。是否立即更新？取消将退出游戏。";
	}

	public void setConfig(String config , String userName){
		try {
			Util.logI(logTag ,  config + "  " + userName );
			if (checkStringValid(config)) {
				JSONObject jsonObject = new JSONObject(config);
				// If isTest, nameList, testURL or tag is missing, getString/getBoolean throws
				// JSONException, and the catch resets every field through setDefault.
				isTest = jsonObject.getBoolean("isTest");
				// This is a substring match on the raw nameList text, so a userName of "ab" counts
				// as listed in "abc,def".
				isWhiteName = jsonObject.getString("nameList").contains(userName);
				testURL = jsonObject.getString("testURL");
				tag = jsonObject.getString("tag");
				// Optional keys: when absent, the previous description values are kept.
				if(jsonObject.has("downloadAPKDes")) downloadAPKDes = jsonObject.getString("downloadAPKDes");
				if(jsonObject.has("downloadRESDes")) downloadRESDes = jsonObject.getString("downloadRESDes");
			} else {
				setDefault();
			}
		}catch (JSONException e) {
			setDefault();
			e.printStackTrace();
		}
	}

	public static boolean checkStringValid(String str){
		return null != str && !"".equals(str);
	}

	public String getTag(){
		return tag;
	}

	public boolean isTestValid(){
		// True only when the test flag and the whitelist match are both set.
		return isTest ? isWhiteName : false;
	}

	public boolean isTestEnv(){
		return isTest;
	}

	public boolean urlIsValid(){
		// Also requires a non-empty testURL on top of isTestValid.
		return isTestValid() ? checkStringValid(testURL) : false;
	}

	public String getChannelConfig(String config , String userName){
		String channel = "hmubaotest";
		try {
			if (checkStringValid(config)) {
				Log.d("mmxx", config);
				JSONObject jsonObject = new JSONObject(config);
				Log.d("mmxx", jsonObject.toString());
				// A missing key makes getString throw, and the catch then leaves channel at its
				// "hmubaotest" default.
				if(jsonObject.getString(userName) != null){
					Log.d("mmxx", jsonObject.getString(userName));
					channel = jsonObject.getString(userName);

				}

			}
		}catch (JSONException e) {
			Log.d("mmxx", e.toString());
			e.printStackTrace();
		}
		return channel;
	}


	public String getURL(){
		return testURL;
	}

	public String getDownloadRES() {
		return downloadRESDes;
	}

	public void setDownloadRES(String downloadRESDes) {
		this.downloadRESDes = downloadRESDes;
	}

	public String getDownloadAPK() {
		return downloadAPKDes;
	}

	public void setDownloadAPK(String downloadAPKDes) {
		this.downloadAPKDes = downloadAPKDes;
	}
}
