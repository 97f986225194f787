/*
 * Static glue between the game's Bridge and the MiCommplatform game-center SDK. It handles login,
 * logout, account switching, payment, exit and the READ_PHONE_STATE permission check, and reports
 * each outcome back through Bridge callbacks or a Lua call. Each call into the game-center SDK
 * passes Bridge.getCocosActivity, so the activity must be registered with Bridge first. Lifecycle
 * hooks are empty except onCreate, which only marks the SDK as initialised. Exceptions in
 * achievement and payment are printed and swallowed, while checkAppPermission turns one into a "0"
 * callback.
 */
package com.sdk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.norrirel.utils.CallLuaUtil;
import com.garrania.plugin.Bridge;
import com.garrania.plugin.Util;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.net.URLDecoder;

import org.json.JSONObject;

public class SDK {
    /**
     * Values of the dataType field in the JSON that achievement receives.
     */
    private static final int DATA_TYPE_SELECT_SERVER = 1;
    private static final int DATA_TYPE_CREATE_ROLE = 2;
    private static final int DATA_TYPE_ENTER_GAME = 3;
    private static final int DATA_TYPE_LEVEL_UP = 4;
    private static final int DATA_TYPE_EXIT_GAME = 5;
    public final static int SDK_LOGIN_FAIL = -1;
    public final static int SDK_LOGIN_SUCCESS = 0;

    public static void onCreate() {
        init();
    }

    public static void onStart() {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
    public static void onRestart() {
    }
    public static void onStop() {
    }
    public static void onDestroy() {
    }
    public static void onNewIntent(Intent intent) {
    }
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    public static void onConfigurationChanged(Configuration newConfig) {
    }
    public static void onBackPressed() {
    }
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE = 10000;
    /**
     * Must match the code that GameActivity.onRequestPermissionsResult tests for.
     */
    public final static int REQUEST_READ_PHONE_STATE = 10001;
    /**
     * Reports "1" to Bridge when READ_PHONE_STATE is already granted. Otherwise it requests the
     * permission and returns, leaving the answer to GameActivity.onRequestPermissionsResult. Any
     * exception, such as one from a null activity, reports "0".
     */
    public static void checkAppPermission() {
        try {
            if (ContextCompat.checkSelfPermission(Bridge.getCocosActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Util.d("App has no permission [READ_PHONE_STATE]");
                // If do not have permissions, then apply for permission
                ActivityCompat.requestPermissions(Bridge.getCocosActivity(), new String[]{
                        Manifest.permission.READ_PHONE_STATE
                }, REQUEST_READ_PHONE_STATE);
                return;
            }
            Util.d("App have permission do login!");
            Bridge.checkAppPermissionCallback("1");
        } catch (Exception e) {
            e.printStackTrace();
            Util.d("permission have exception do init");
            Bridge.checkAppPermissionCallback("0");
        }
    }
    /**
     * A single PERMISSION_DENIED entry makes the result false. An empty array yields true, which
     * is why the caller also checks the length.
     */
    public static  boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set by switchAccount and never cleared here.
     */
    public static boolean m_isSwitchInGame = false;
    public static boolean m_sdkInited = false;
    /**
     * Only logs the state it is given.
     */
    public static void setBackground(boolean isBackground) {

        Util.d("background 状态：" + isBackground);
    }

    // ************************************************** 小米SDK初始化相关接口 ****************************************
    // 初始化
    public static void init() {
        m_sdkInited = true;
        Util.d("初始化成功");
    }

    // ************************************************** 小米SDK模块相关接口 ****************************************
    // 登录
    public static void login() {
        // The user agreement is signalled to the SDK before each login request.
        MiCommplatform.getInstance().onUserAgreed(Bridge.getCocosActivity());
        MiCommplatform.getInstance().miLogin(Bridge.getCocosActivity(), new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int i, MiAccountInfo miAccountInfo) {
                // Per the log strings, 0 is success, -12 is a cancel and -102 is a failure. -18006
                // (login in progress) and any other code send no callback, so the game gets no
                // answer for those.
                switch (i) {
                    case 0:
                        // 登陆成功
                        if (miAccountInfo != null) {
                            String uid = miAccountInfo.getUid();
                            String sessionId = miAccountInfo.getSessionId();
                            // The uid becomes Bridge's open id and the session id becomes its
                            // access token.
                            Bridge.setOpenId(uid);
                            Bridge.setAccessToken(sessionId);
                            Bridge.setAppId("mi_YOUR_APP_ID");
                            Bridge.loginSuccessCallback();
                        } else {

                            // Success without account info is reported as a failure with an empty
                            // JSON object.
                            JSONObject jsonObject = new JSONObject();
                            Bridge.loginFailCallback(jsonObject);
                        }

                        break;

                    case -12:
                        Util.d("取消登陆");
                        JSONObject jsonObject = new JSONObject();
                        Bridge.loginFailCallback(jsonObject);
                        break;
                    case -102:
                        Util.d("登录失败");
                        JSONObject jsonObject2 = new JSONObject();
                        Bridge.loginFailCallback(jsonObject2);
                        break;
                    case -18006:
                        Util.d("登陆中");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // 登出
    public static void logout() {
        // Stored credentials are cleared before Lua's _G_LOGOUT_ACCOUNT handler is called with an
        // empty argument.
        Bridge.setOpenId("");
        Bridge.setAccessToken("");
        CallLuaUtil.luaCallByName(Bridge.getCocosActivity(), "_G_LOGOUT_ACCOUNT",  "");
    }

    // 成就
    public static void achievement(String strDict) {
        try {
            JSONObject obj = new JSONObject(strDict);
            // getInt throws when dataType is missing or not a number, which ends in the catch with
            // only a stack trace.
            int type = obj.getInt("dataType");
            switch (type) {
                case DATA_TYPE_SELECT_SERVER:
                    Log.d("TinySay", "选择服务器：return");
                    break;
                case DATA_TYPE_CREATE_ROLE:
                    Log.d("TinySay", "创建角色: return");
                    break;
                case DATA_TYPE_ENTER_GAME:
                    Log.d("TinySay", "进入游戏: enterServer");
                    break;
                case DATA_TYPE_LEVEL_UP:
                    Log.d("TinySay", "等级提升: levelUp");
                    break;
                case DATA_TYPE_EXIT_GAME:
                    Log.d("TinySay", "退出游戏：exit");
                    break;
            }
            String sceneId = "";

            // Types 1 and 5 return before roleName is read. Types outside 1–5 keep an empty
            // sceneId but are still logged.
            if (type == DATA_TYPE_SELECT_SERVER || type == DATA_TYPE_EXIT_GAME) {
                return;
            } else if (type == DATA_TYPE_CREATE_ROLE) {
                sceneId = "createRole";
            } else if (type == DATA_TYPE_ENTER_GAME) {
                sceneId = "enterServer";
            } else if (type == DATA_TYPE_LEVEL_UP) {
                sceneId = "levelUp";
            }

            String roleName = obj.getString("roleName");
            // roleName arrives URL-encoded; for example "a+b%21" decodes to "a b!".
            roleName = URLDecoder.decode(roleName, "utf-8");
            String msg = "scene_Id=" + sceneId + ", roleName=" + roleName;
            Util.d(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 支付
    public static void payment(String strDict) {
        try {
            // strDict must hold cpOrderId, productId and serverId. A missing key throws before the
            // payment starts.
            final JSONObject payValue = new JSONObject(strDict);
            MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setCpOrderId(payValue.getString("cpOrderId"));
            miBuyInfo.setProductCode(payValue.getString("productId"));
            // Joins the order id and the server id with a comma, for example "A100,s3".
            miBuyInfo.setCpUserInfo(payValue.getString("cpOrderId") + "," + payValue.getString("serverId"));
            miBuyInfo.setCount(1);
            MiCommplatform.getInstance().miUniPay(Bridge.getCocosActivity(), miBuyInfo, new OnPayProcessListener() {
                // Only code 0 reaches the game, as the original request fields plus errorno 0. Any
                // other code sends no callback.
                public void finishPayProcess(int code) {
                    if (code == 0) {
                        // 处理交易成功
                        try {
                            payValue.put("errorno", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Bridge.paymentSuccessCallback(payValue);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 切换账号
    public static void switchAccount() {
        // Marks that this logout came from an in-game account switch, and the flag stays true
        // afterwards.
        m_isSwitchInGame = true;
        Util.d("switchAccount called");
        logout();
    }

    // 退出游戏
    public static void exit(String strDict) {
        Util.d("exit called");
        // strDict is not read.
        MiCommplatform.getInstance().miAppExit(Bridge.getCocosActivity(), new OnExitListner() {
            @Override
            public void onExit(int code) {
                // Only exit code 10001 triggers exitSuccessCallback. Any other code sends no
                // callback.
                if (code == 10001) {
                    // 退出
                    Bridge.exitSuccessCallback();
                }
            }
        });
    }

    // 防沉迷
    public static void antiAddiction() {
    }


}
