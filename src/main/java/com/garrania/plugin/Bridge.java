/*
 * Connects Lua scripts running in a Cocos2d-x activity to a native SDK through static methods
 * only. Each Lua-facing request stores an integer Lua function handle in a static field and then
 * posts the SDK call to the UI thread through the stored activity. Later the SDK's result methods
 * read that handle and send a string back to Lua through CallLuaUtil. setCocosActivity must run
 * before any method that touches cocosCtx, or the runOnUiThread calls throw a
 * NullPointerException. The class also answers device and SDK queries by name, and it detects a
 * 64-bit system by reading libc's ELF header.
 */
package com.garrania.plugin;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.norrirel.utils.CallLuaUtil;
import com.norrirel.utils.MoonCommon;
import com.garrania.support.App;
import com.garrania.support.DeviceUuidFactory;
import com.sdk.SDK;

import java.io.File;
import java.io.FileInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class Bridge {

  
  /**
   * Used both to post work to the UI thread and as the context for Lua callbacks; it stays null
   * until setCocosActivity is called.
   */
  private static Cocos2dxActivity cocosCtx;
  /**
   * Lua function handles stored by the luaCall* and checkAppPermission methods; the result methods
   * treat a value of 0 or less as "no callback pending".
   */
  private static int m_luaLoginCallback, m_luaPaymentCallback, m_luaAchievementCallback,
      m_luaExitCallback, m_luaPermissionCallback;
  private static boolean isBackKeyEnable = true;
  /**
   * openId, accessToken and appId start as empty strings, so getSDKInfo returns "" for them until
   * their setters run.
   */
  private static String channelId, openId = "", accessToken = "", appId = "";
  private static String umengDeviceId = "";
  /**
   * The initial value -1 is what getSDKInfo("age") reports as the string "-1".
   */
  private static int age = -1;
  /**
   * The resource version the loading screen has in place.
   */
  public static int version = 0;
  private static final String SYSTEM_LIB_C_PATH_64 = "/system/lib64/libc.so";
  private static final String SYSTEM_LIB_C_PATH = "/system/lib/libc.so";
  /**
   * Index of the class byte in the 16-byte ELF e_ident array; under the ELF standard a value of 1
   * there means 32-bit and 2 means 64-bit.
   */
  private static final int EI_CLASS = 4;
  private static final int ELFCLASS32 = 1;
  private static final int ELFCLASS64 = 2;
  
  public static String getOpenId(){
    return Bridge.openId;
  }
  public static Integer getAge(){
    return Bridge.age;
  }
  public static void setOpenId(String openId){
    Bridge.openId = openId;
  }
  public static String getAccessToken(){
    return Bridge.accessToken;
  }
  public static void setAccessToken(String token){
    Bridge.accessToken = token;
  }
  public static String getAppId(){
    return Bridge.appId;
  }
  public static void setAppId(String id){
    Bridge.appId = id;
  }
  public static boolean isBackKeyEnable(){
    return Bridge.isBackKeyEnable;
  }
  public static void setAge(Integer id){

  }
  public static void setBackKeyEnable(boolean enable){
    Bridge.isBackKeyEnable = enable;
  }
  public static void setUmengDeviceId(String id){
    Bridge.umengDeviceId = id;
  }
  public static String getUmengDeviceId(){
    return Bridge.umengDeviceId;
  }
  
  public static String getIMEI(){
    return MoonCommon.getImei();
  }

  public static String metaData(String key){
    return App.getMetaStr(key);
  }
  public static void setCocosActivity(Cocos2dxActivity activity){
    cocosCtx = activity;
  }
  
  public static Cocos2dxActivity getCocosActivity(){
    return cocosCtx;
  }
  
  public static int getAPKVersion(){
    return com.norrirel.utils.Util.getVersionCode(App.getContext(), App.getContext().getPackageName());
  }
  
  public static String getAPKVersionName(){
    return com.norrirel.utils.Util.getAPKVersionName(App.getContext(), App.getContext().getPackageName());
  }
  

  // 登录成功调用
  public static void loginSuccessCallback(){
    // The pending login handle is used once and then reset to 0. Any later login success with no
    // pending request, such as an account switch started from the SDK side, goes to the global Lua
    // function _G_SWITCH_ACCOUNT instead.
    if(m_luaLoginCallback > 0){
		  CallLuaUtil.luaCallback(cocosCtx, m_luaLoginCallback, "");
		  m_luaLoginCallback = 0;
    }else {
      CallLuaUtil.luaCallByName(getCocosActivity(), "_G_SWITCH_ACCOUNT", "");
    } 
  } 

  // 登录失败调用
  public static void loginFailCallback(JSONObject json){

  } 

  // 切换账号
  public static void lucCallSDKSwitchAccount(final int success_callback){
    // Switching accounts reuses the login handle, so the switch's success is reported through
    // loginSuccessCallback like a normal login.
    m_luaLoginCallback = success_callback;
    // The handle is stored before the SDK call is posted, so it is already set when the SDK's
    // callback arrives.
    getCocosActivity().runOnUiThread(new Runnable() {
      public void run() {
        SDK.switchAccount();			    	
      }	
    });
  } 
  
  // 调用SDK登录
  public static void luaCallSDKLogin(final int success_callback){
    m_luaLoginCallback = success_callback;
    getCocosActivity().runOnUiThread(
      new Runnable() {
        public void run() {
          SDK.login();              
        }	
    });	
  }
  
  // 成就上报
  public static void luaCallSDKAchievement(final String jsonString, final int success_callback){
    m_luaAchievementCallback = success_callback;
    cocosCtx.runOnUiThread(new Runnable() {
      public void run() {
        SDK.achievement(jsonString);              
      }	
    });	
  }

  public static void achievementSuccessCallback(String json){
    Log.i("TinySay", "achievementSuccessCallback: "+ json);
    // The achievement handle is not cleared after use, so every later achievement result goes to
    // the same Lua function until a new request replaces it.
    if(m_luaAchievementCallback > 0){
      CallLuaUtil.luaCallback(cocosCtx, m_luaAchievementCallback, json);
    } 
  } 
  
  // 支付
  public static void luaCallSDKPayment(String payData, int success_callback) {
    m_luaPaymentCallback = success_callback;
    cocosCtx.runOnUiThread(new Runnable() {
      public void run() {
        SDK.payment(payData);
      }
    });
  }
  
  /**
   * 支付成功回调
   * 
   * @param json
   */
  public static void paymentSuccessCallback(JSONObject json) {
    Log.i("TinySay", "paymentSuccessCallback: "+ json.toString());
    // Success and failure both call the same payment handle with the JSON text, and the handle is
    // kept afterwards; Lua tells the two outcomes apart only by the JSON content.
    if(m_luaPaymentCallback > 0){
      CallLuaUtil.luaCallback(getCocosActivity(), m_luaPaymentCallback, json.toString());
    }
  }
  
  /**
   * 支付失败回调
   * 
   * @param json
   */
  public static void paymentFailCallback(JSONObject json) {
    Log.i("TinySay", "paymentFailCallback: "+ json.toString());
    if(m_luaPaymentCallback > 0){
      CallLuaUtil.luaCallback(getCocosActivity(), m_luaPaymentCallback, json.toString());
    }
  }
  
  public static void luaCallSDKExit(String json, int success_callback){
    m_luaExitCallback = success_callback;
      cocosCtx.runOnUiThread(new Runnable() {
      public void run() {
        SDK.exit(json);			    	
      }
    });	
  } 

  // 退出成功回调
  public static void exitSuccessCallback(){
    // Unlike the login handle, the exit handle is not reset after it is called.
    if(m_luaExitCallback > 0){
		  CallLuaUtil.luaCallback(getCocosActivity(), m_luaExitCallback, "");
    }
  } 

  // 退出失败回调
  public static void exitFailCallback(String message){

  } 
  
  // 防沉迷
  public static void antiAddiction(){
    cocosCtx.runOnUiThread(new Runnable() {
      public void run() {
        SDK.antiAddiction();			    	
      }
    });	
  } 

  // 获取权限
  public static void checkAppPermission(final int permission_callback){
    m_luaPermissionCallback = permission_callback;
    cocosCtx.runOnUiThread(new Runnable() {
      public void run() {
        SDK.checkAppPermission();
      }
    });	
  } 
 
 
  // 权限回调
  public static void checkAppPermissionCallback(String json){
    // Sends the JSON directly through Cocos2dxLuaJavaBridge to the handle that checkAppPermission
    // stored, with no > 0 check.
    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_luaPermissionCallback, json);
  } 

  public static String getDeviceInfo(String infoName) {
    // "unkown" is returned for any name not in the switch and whenever a lookup throws, because
    // the catch block only prints the stack trace.
    String result = "unkown";

    try {
      switch(infoName) {
        case "deviceId":
          // 获取设备唯一ID
          result = new DeviceUuidFactory(cocosCtx).getDeviceUuid().toString();
          break;
        case "buildVersion":
          // 获取系统版本号
          result = Build.VERSION.RELEASE;
          break;
        case "buildModel":
          // 获取手机型号
          result = Build.MODEL;
          break;
        case "ratio":
          // 获取分辨率
          Display display = cocosCtx.getWindowManager().getDefaultDisplay();
          DisplayMetrics dm = new DisplayMetrics();
          display.getMetrics(dm);
          // Width comes first, in pixels, for example "1080x2340".
          result = dm.widthPixels +"x"+ dm.heightPixels;
          break;
        case "arch":
          // 获取系统架构
          result = getArch() ? "64" : "32";
          break;          
      }

    } catch(Exception e) {
      e.printStackTrace();
    }

    return result;
  }
  
  public static String getSDKInfo(String infoName) {
    // Uses the same fallback as getDeviceInfo: unknown names or exceptions return "unkown".
    String result = "unkown";
    try {
      switch(infoName) {
        case "token":
          // 获取token
          result = getAccessToken();
          break;
        case "openId":
          // 获取openId
          result = getOpenId();
          break;
        case "channel":
          // Reads the APK_CHANNEL entry through App.getMetaStr.
          result = metaData("APK_CHANNEL");
          break;
        case "apkVersionNo":
          // The integer version code is converted to text, for example 12 becomes "12".
          result = String.valueOf(getAPKVersion());
          break;
        case "apkVersion":
          result = getAPKVersionName();
          break;
        case "packageName":
          result = cocosCtx.getPackageName();
          break;
        case "appId":
          result = getAppId();
          break;
        case "umengId":
          result = getUmengDeviceId();
          break;
        case "age":
          result = String.valueOf(getAge());
          break;
        case "init":
          result = String.valueOf(SDK.m_sdkInited);
          break;
        }
    } catch(Exception e) {
    	e.printStackTrace();
    }
    
    return result;
  }

  /* 打开网页地址
   *
   * @param url  需要打开的网页链接
   * @return void 返回 void
   */
  public static void openWebWithURL(String url){
    com.norrirel.utils.Util.openWebWithURL(url);
  }

  // 返回网络类型
  public static int getNetworkType(){
    return com.norrirel.utils.Util.getNetworkType(App.getContext());
  }
  
  // 返回SD卡路径
  public static String getSdcardPath() {
    return MoonCommon.getSdcardPath();
  }
  
  // 本地lua更新渠道相关
  public static String updateVersion(final String apkVersion) {
    return MoonCommon.updateVersion(apkVersion);
  }
  
  // 获取系统位数
  public static Boolean getArch() {
    return isLibc64();
  }

  // 返回是否为64位系统     
  private static boolean isLibc64() {
    // Checks /system/lib first, then /system/lib64. If either file has ELF class 64, the method
    // returns true. A missing file or an unreadable header falls through to the next check and
    // finally to false.
    File libc32 = new File(SYSTEM_LIB_C_PATH);
    if (libc32.exists()) {
      byte[] data = readELFHeaderIdentArray(libc32);
      // The null check covers a failed header read; data[4] equal to 2 marks a 64-bit ELF file.
      if (data != null && (data[EI_CLASS] == ELFCLASS64)) {
        com.norrirel.utils.Util.d(SYSTEM_LIB_C_PATH + " is 64bit");
         return true;
      }
    }
    File libc64 = new File(SYSTEM_LIB_C_PATH_64);
    if (libc64.exists()) {
      byte[] data = readELFHeaderIdentArray(libc64);
      if (data != null && (data[EI_CLASS] == ELFCLASS64)) {
        com.norrirel.utils.Util.d(SYSTEM_LIB_C_PATH_64 + " is 64bit");
         return true;
      }
    }
    
    return false;
  }

  private static byte[] readELFHeaderIdentArray(File source) {
    // Returns null for a null or missing file, so isLibc64 treats that file as not 64-bit.
    if (source == null || !source.exists()) {
      return null;
    }
    
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(source);

      byte[] e_ident = new byte[16];
      // A single read can return fewer than 16 bytes, or -1 for an empty file; either case is
      // logged and returns null instead of a partial array.
      int readSize = fileInputStream.read(e_ident, 0, 16);
      if (readSize != 16) {
        Log.e("readELFHeaderIdentArray", "Error: e_ident length should be 16, but actual is " + readSize);
         return null;
      }
      
      return e_ident;
    } catch (Throwable t) {
      Log.e("readELFHeaderIdentArray", "Error:" + t.toString());
    } finally {
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
    return null;
  }
}
