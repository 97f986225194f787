/*
 * Connects the game's Lua layer to the MiCommplatform game-center SDK for login, payment, role
 * reporting and exit. `init` opens the SDK login; a successful SDK login is checked by an HTTP
 * post to a game server, and a passing check stores uid and session in `Bridge` and reports init
 * success. `preLogin` and `login` then request a token with the stored openId, cache the answer in
 * `loginResult`, hand it to Lua and fire the pending listener and Lua callback once each.
 * `purchase` keeps the order JSON and callback id in fields that the SDK pay listener and
 * `payCallback` read later. `AppOnCreate` registers appId and appKey with the SDK.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.norrirel.utils.CallLuaUtil;
import com.garrania.fortest.ForTest;
import com.garrania.support.App;
import com.garrania.support.BIReport;
import com.garrania.support.GameActivity;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.RoleData;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, the pending login receivers and the current purchase in fields that the SDK
 * and HTTP listeners read when they fire, so these fields carry state between calls.
 */
public class PluginGeneral extends PluginCocosAware {
    // 签名算法名称
    private static final String MAC_NAME = "HmacSHA1";
    // 字符编码
    private static final String ENCODING = "UTF-8";

    private static final String TAG = "PluginGeneral";

    // 开发者网站中创建应用时生成的appId
    private static final String APP_ID = "YOUR_APP_ID";
    //小米渠道的渠道密钥
    private static final String APP_KEY = "YOUR_APP_KEY";
    public static final int REQUEST_CODE = 1;

    // 登录签名所用的盐
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";

    /**
     * Last login payload, starting empty; `loginCallback` delivers whatever it holds, so after a
     * failed token request receivers get the previous payload or the empty string.
     */
    private String loginResult = "";


    //预登陆参数
    private Plugin.LoginListener preloginListener;
    private int loginCallback;



    public PluginGeneral(String name) {
        super(name);
    }

    @Override
    public void init(Plugin.PluginInitComplete complete, Activity mainActivity) {
        // Contexts are stored first because `initOpenSDKLogin` passes `mainActivity` to the SDK
        // login.
        applicationCtx = mainActivity.getApplicationContext();
        this.mainActivity = mainActivity;
        BIReport.initBIReport(App.getMetaStr("BI_REPORT_URL"), Bridge.getHashDeviceId(),
                App.getMetaStr("APK_FROM"));
        BIReport.install();
        // Completion is reported later from the SDK login listener, not when `init` returns.
        initOpenSDKLogin(complete);

    }

    @Override
    public void start() {

    }

    @Override
    public void restart() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void setup(String params) {

    }

    @Override
    public void newIntent(Intent intent) {

    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLoginSuccessed(String userInfo) {
    }


    @Override
    public void preLogin(final Activity cocosContext, String preloginParam, final Plugin.LoginListener preloginListener) {
        // Wraps the caller's listener so the result is cached and pushed to Lua's
        // `_G_LOGIN_SET_RESULT` before the caller sees it.
        this.preloginListener = new Plugin.LoginListener() {
            @Override
            public void afterLogin(String preloginParam) {
                loginResult = preloginParam;
                CallLuaUtil.luaCallByName(GameActivity.instance, "_G_LOGIN_SET_RESULT", preloginParam);
                preloginListener.afterLogin(preloginParam);
            }
        };
        // Unlike `login(String, int)`, this starts the token request on the calling thread rather
        // than through `runOnUiThread`.
        getUserInfoAndLogin();
    }

    // 向令牌服务请求登录信息，成功后交给 Lua 并回调登录结果
    private void getUserInfoAndLogin() {
        String openId = Bridge.getOpenId();
        String subChannel = Bridge.getSubChannel();
        String apkFrom = Bridge.getApkFrom();
        String hashDeviceId = Bridge.getHashDeviceId();
        Log.d("lf", "bridge.getInfo =openid:" + openId + "||channel:" + subChannel + "||apkFrom:" + apkFrom
                + "||deviceId" + hashDeviceId);
        String tokenService = App.getMetaStr("TOKEN_SERVICE");
        // The token service gets the MD5 of openId followed by `SIGN_SALT` as `sign`.
        String sign = com.norrirel.utils.Util.getMD5(openId + SIGN_SALT);
        // The base URL comes from the `ForTest` override when it reports a valid URL, otherwise
        // from the `TOKEN_SERVICE` metadata.
        String tokenUrl = String.format("%s?openId=%s&sign=%s&channel=%s&apkFrom=%s&deviceId=%s&udid=%s",
                ForTest.forTest.urlIsValid() ? ForTest.forTest.getURL() : tokenService, openId,
                sign, subChannel, apkFrom, hashDeviceId, Bridge.getIMEI());
        // The sign value is masked as `***` before the URL is logged.
        Log.d(TAG, tokenUrl.replace(sign, "***"));
        httpSyncGet(tokenUrl, new OnHttpComplete() {
            @Override
            public void onComplete(String data) {
                JSONObject result = toJson(data);
                // Only a JSON answer with `feedback` 1000 counts as success; then the raw answer
                // replaces `loginResult` and goes to Lua after a one-second pause of the
                // completion thread.
                if (result != null && result.optInt("feedback") == 1000) {
                    com.norrirel.utils.Util.logI(TAG, data);
                    loginResult = data;
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CallLuaUtil.luaCallByName(GameActivity.instance, "_G_LOGIN_SET_RESULT", loginResult);
                }
                // Runs on success and failure alike, so pending receivers always get an answer.
                loginCallback();
            }
        });
    }

    private void initOpenSDKLogin(final Plugin.PluginInitComplete listener) {
        // Result codes from the SDK login decide the init outcome below; every branch except the
        // in-progress one calls `initComplete`.
        MiCommplatform.getInstance().miLogin(mainActivity,
                new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int code, MiAccountInfo arg1) {
                        switch (code) {

                            case -12://取消登录
                                Log.d("Tiny", "取消登录");
                                Toast.makeText(GameActivity.instance, "取消登录", Toast.LENGTH_SHORT).show();
                                listener.initComplete(false);
                                break;
                            case -102:  //登陆失败
                                Log.d("Tiny", "登陆失败");
                                listener.initComplete(false);
                                break;
                            // No `initComplete` here, so the listener waits for the result of the
                            // login already under way.
                            case -18006://登录操作正在进行中
                                Log.d("Tiny", "登录操作正在进行中");
                                break;
                            case 0://登陆成功
                                Log.d("Tiny", "登录成功");
                                {
                                    // The uid must be numeric: it is parsed to a long and
                                    // formatted back for the URL and later for `Bridge.setOpenId`.
                                    long userid = Long.parseLong(arg1.getUid()); //可以用 getUid() 获取userId
                                    String session = arg1.getSessionId();
                                    String enterUrl = "https://server.example/game/xiaomiLoginCheck?appId=" + APP_ID + "&session=" + session + "&uid=" + String.valueOf(userid);


                                    // The server check receives appId, session and uid in the
                                    // query string of a POST.
                                    httpSyncPost(enterUrl, new OnHttpComplete() {
                                        @Override
                                        public void onComplete(String data) {
                                            try {
                                                Log.d("lf", "game_server_do_xiaomiLoginCheck==========" + data);
                                                JSONObject xiaomiJson = toJson(data);

                                                // Two-level check: the outer `errcode` string must
                                                // equal "1000", and `loginRet` is itself a JSON
                                                // string whose integer `errcode` must be 200, e.g.
                                                // `{"errcode":"1000","loginRet":"{\"errcode\":200}"}`
                                                // passes.
                                                if (xiaomiJson.getString("errcode").equals("1000")) {
                                                    Log.d("lf", "game_server_do_xiaomiLoginCheck_result==================" + xiaomiJson.getString("loginRet"));

                                                    JSONObject loginRetJson = toJson(xiaomiJson.getString("loginRet"));
                                                    if (loginRetJson.getInt("errcode") == 200) {
                                                        Log.d("lf", "xiaomi_CheckLoginSuccess_andEnterGame================");
                                                        // `getUserInfoAndLogin` later reads this openId
                                                        // through `Bridge.getOpenId`.
                                                        Bridge.setOpenId(String.valueOf(userid));
                                                        Bridge.setAccessToken(session);
                                                        Bridge.setSdkInit(true);
                                                        listener.initComplete(true);
                                                        // Returning skips the failure report after the try
                                                        // block.
                                                        return;
                                                    }

                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Any answer but a passed check ends the init as a failure.
                                            listener.initComplete(false);

                                        }
                                    });

                                }
                                break;
                            default:
                                Log.d("Tiny", "登录失败其他原因");
                                listener.initComplete(false);
                                break;

                        }
                    }
                });
    }


    @Override
    public void login(Activity activity, String params, Plugin.LoginListener listener) {
        // The Lua callback id 0 means only this listener is notified when the token request ends.
        this.preloginListener = listener;
        login(params, 0);
    }

    @Override
    public void login(String params, final int callback) {
        loginCallback = callback;
        // The token request is started on the UI thread of `cocosCtx`.
        cocosCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUserInfoAndLogin();
            }
        });
    }

    @Override
    public void switchAccount(final String param, final int callback) {
        Log.d("Tiny", "SDK switch account start");
        cocosCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SDK login runs again, and the token login follows whatever success flag it
                // reports.
                initOpenSDKLogin(new Plugin.PluginInitComplete() {
                    @Override
                    public void initComplete(boolean success) {
                        PluginGeneral.this.login(param, callback);
                    }
                });
            }
        });


    }

    @Override
    public void realNameRegister(String infos) {
    }

    @Override
    public void addEvent(String infos, String infos1) {
    }

    @Override
    public void genCheckPayParam(String params, int callback) {
    }

    /**
     * Each receiver is cleared after firing, so a second completion finds nothing pending and
     * notifies no one twice.
     */
    private void loginCallback() {
        if (preloginListener != null) {
            preloginListener.afterLogin(loginResult);
            preloginListener = null;
        }

        if (loginCallback != 0) {
            luaCallback(loginCallback, loginResult);
            loginCallback = 0;
        }
    }

    /**
     * Shared by `purchase`, the SDK pay listener and `payCallback`; a new purchase overwrites the
     * previous order and callback.
     */
    private JSONObject purchaseInfo;
    private int purchasecallback;

    @Override
    public void purchase(final String purchaseParam, final int callback) {

        Log.d("lf", "purchase info == " + purchaseParam);
        purchaseInfo = toJson(purchaseParam);
        purchasecallback = callback;

        cocosCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Runnable reads the fields when it runs, so it uses the order stored most
                // recently.
                payForProduct(purchaseInfo, purchasecallback);
            }
        });


    }

    @Override
    public void logout(final int callback) {
        Log.d("lf", "tttttttttttttt");
        // Only exit code 10001 answers Lua, with an empty string; any other code leaves the
        // callback uncalled.
        MiCommplatform.getInstance().miAppExit(GameActivity.instance, new OnExitListner() {
            @Override
            public void onExit(int code) {
                Log.d("lf", "==========exitcode========" + code);
                // 10001: 确认退出
                if (code == 10001) {
                    Log.d("lf", "==========exitcode2222========" + code);
                    luaCallback(callback, "");
                }
            }
        });
    }

    @Override
    public void reportloginGameRole(String infos) {
        Log.d("lf", "java reportinfo =" + infos);
        this.submitExtendData(infos);
    }

    private void submitExtendData(String infos) {
        try {
            JSONObject reportData = new JSONObject(infos);
            System.out.println("上报数据=========================" + reportData.getString("reportType"));
            // `reportType` arrives as a string and is parsed to an int; both branches below read
            // the same keys.
            int reportType = Integer.valueOf(reportData.getString("reportType"));
            String vipLv = "";
            String roleLevelMTime = "";
            String roleCTime = "";
            String roleId = "";
            String roleName = "", roleLevel = "", zoneId = "", zoneName = "", roleGold = "";
            if (reportType == 0) {
                Log.d("lf", "java report from create role!");
                roleId = reportData.getString("roleId");
                roleName = reportData.getString("roleName");
                roleLevel = reportData.getString("roleLevel");
                zoneId = reportData.getString("zoneId");
                zoneName = reportData.getString("zoneName");
                roleGold = reportData.getString("roleGold");
                roleCTime = reportData.getString("roleCTime");
                // `roleLevelMTime` is the current time in seconds as a double string, e.g.
                // 1500000000000 ms gives 1.5E9 and the text "1.5E9".
                double d1 = System.currentTimeMillis();
                d1 = d1 * 0.001;
                roleLevelMTime = String.valueOf(d1);
                vipLv = reportData.getString("roleVipLv");
            } else {
                Log.d("lf", "java report form other type :" + reportType);
                roleId = reportData.getString("roleId");
                roleName = reportData.getString("roleName");
                roleLevel = reportData.getString("roleLevel");
                zoneId = reportData.getString("zoneId");
                zoneName = reportData.getString("zoneName");
                roleGold = reportData.getString("roleGold");
                roleCTime = reportData.getString("roleCTime");


                double d1 = System.currentTimeMillis();
                d1 = d1 * 0.001;
                roleLevelMTime = String.valueOf(d1);
                vipLv = reportData.getString("roleVipLv");
            }


            JSONObject info = new JSONObject();
            info.put("roleId", roleId);
            info.put("roleName", roleName);
            info.put("roleLevel", roleLevel);
            info.put("zoneId", zoneId);
            info.put("zoneName", zoneName);
            info.put("balance", roleGold);
            info.put("vip", vipLv);
            info.put("partyName", "无帮派");
            info.put("roleCTime", roleCTime);
            info.put("roleLevelMTime", roleLevelMTime);
            // With only a default branch, every report type submits the same `RoleData`; `zoneId`
            // and `zoneName` fill both the server and the zone fields.
            switch (reportType) {
                default:
                    RoleData mRoleData = new RoleData();
                    mRoleData.setLevel(roleLevel);
                    mRoleData.setRoleId(roleId);
                    mRoleData.setRoleName(roleName);
                    mRoleData.setServerId(zoneId);
                    mRoleData.setServerName(zoneName);
                    mRoleData.setZoneId(zoneId);
                    mRoleData.setZoneName(zoneName);
                    MiCommplatform.getInstance().submitRoleData(this.mainActivity, mRoleData);

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //********************private **********************
    private void payForProduct(final JSONObject payInfo, final int callback) {
        try {
            final MiBuyInfo mibuyinfo = new MiBuyInfo();
            // The order id is both the order reference and the first half of the user info;
            // orderid "A1" with zoneid "3" gives "A1,3".
            mibuyinfo.setCpOrderId(payInfo.getString("orderid"));
            mibuyinfo.setCpUserInfo(payInfo.getString("orderid") + ',' + payInfo.getString("zoneid"));
            mibuyinfo.setProductCode(payInfo.getString("product_id"));
            // Each order buys exactly one unit of the product code.
            mibuyinfo.setCount(1); // 设置购买数量
            MiCommplatform.getInstance().miUniPay(GameActivity.instance, mibuyinfo,
                    new OnPayProcessListener() {
                        @Override
                        public void finishPayProcess(int code) {
                            // Only code 0 answers Lua from here, adding `errorno` 0 to the stored
                            // order JSON; other codes send no callback from this listener.
                            switch (code) {
                                case 0://支付成功
                                    try {

                                        Log.d("Tiny", "SDK 支付成功");
                                        purchaseInfo.put("errorno", 0);
                                        luaCallback(purchasecallback, purchaseInfo.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    });

        } catch (Exception e) {

            // When building the order fails, for example on a missing key, the stack trace goes to
            // Lua's log function with a method label, and no purchase callback is made.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            CallLuaUtil.luaCallByName(GameActivity.getInstance(), "__G__TRACKBACK__MTSG__LOG__", " private void _payForPuoduct(JSONObject info, int callback)"+sw.getBuffer().toString());

            e.printStackTrace();
        }


    }
    @Override
    public void payCallback(int result) {


        // Result -2 shows a toast and sets `errorno` to -2; any other result sets 0.
        try {
            // -2: 支付取消
            if (result == -2) {
                Toast.makeText(applicationCtx, "支付取消", Toast.LENGTH_SHORT).show();
                purchaseInfo.put("errorno", -2);

            } else {
                purchaseInfo.put("errorno", 0);
            }
        } catch (JSONException e) {

        } finally {
            // The finally block answers Lua even when `put` throws.
            luaCallback(purchasecallback, purchaseInfo.toString());
        }
    }
    public static void AppOnCreate()
    {
        // Registers the appId, appKey and the online app type with the SDK on the `App.Instance`
        // application.
        MiAppInfo appInfo = new MiAppInfo();
        // 游戏 appId
        appInfo.setAppId(APP_ID);
        // 游戏 appKey
        appInfo.setAppKey(APP_KEY);
        appInfo.setAppType(MiAppType.online);
        MiCommplatform.Init(App.Instance, appInfo);

    }

}
