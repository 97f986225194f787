/*
 * Tests Bridge, MoonCommon and GameActivity callbacks the way the Lua side uses them, under
 * Robolectric with a real GameActivity. Calls into Lua appear as log lines under the
 * Cocos2dxLuaJavaBridge tag, shaped "function <handler>: <argument>" or "global <name>:
 * <argument>", and lua collects them in order. MiCommplatform's login and pay answers and the
 * back-key switch are static, so tearDown puts them back for the next test.
 */
package com.garrania.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.garrania.support.GameActivity;
import com.norrirel.utils.MoonCommon;
import com.sdk.SDK;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Does Lua's part: calls Bridge as Lua would and reads what reached the Lua bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Application app;
    private GameActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Clearing the log after launch keeps the activity's start-up messages out of each test's
        // checks.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Login success and pay failure are the defaults the tests start from; the payment test
        // relies on failure being the default.
        MiCommplatform.getInstance().setLoginAnswer(MiCommplatform.LOGIN_SUCCESS);
        MiCommplatform.getInstance().setPayAnswer(MiCommplatform.PAY_FAILURE);
        Bridge.setBackKeyEnable(true);
    }

    private static List<String> lua() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            // Entries beginning "release" are left out, so only calls into Lua are compared.
            if (!item.msg.startsWith("release")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /**
     * True only for an exact message match under the tag, not a prefix.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginFillsTheAccountAndCallsLuaOnceAndACancelCallsNothing() {
        Bridge.luaCallSDKLogin(7);
        // A successful login calls the given handler once with an empty argument and fills openId
        // and token.
        assertEquals(List.of("function 7: "), lua());
        assertFalse(Bridge.getSDKInfo("openId").isEmpty());
        assertFalse(Bridge.getSDKInfo("token").isEmpty());
        assertEquals("mi_YOUR_APP_ID", Bridge.getSDKInfo("appId"));

        ShadowLog.clear();
        MiCommplatform.getInstance().setLoginAnswer(MiCommplatform.LOGIN_CANCEL);
        // A cancelled login must not call Lua at all.
        Bridge.luaCallSDKLogin(8);
        assertEquals(List.of(), lua());
    }

    @Test
    public void switchAccountClearsTheIdsAndCallsTheGlobalLogout() {
        Bridge.luaCallSDKLogin(7);
        Bridge.lucCallSDKSwitchAccount(9);
        assertEquals("", Bridge.getSDKInfo("openId"));
        assertEquals("", Bridge.getSDKInfo("token"));
        // The index is 1 because the login's own call comes first. Switching must clear both ids
        // and call the global logout function.
        assertEquals("global _G_LOGOUT_ACCOUNT: ", lua().get(1));
    }

    @Test
    public void paymentIsUnpaidByDefaultAndPaidOnlyWhenSetAndAMissingKeySendsNothing() throws Exception {
        String order = "{\"cpOrderId\":\"A1\",\"productId\":\"gem60\",\"serverId\":\"7\"}";
        // With the default failing answer, nothing is sent to Lua.
        Bridge.luaCallSDKPayment(order, 5);
        assertEquals(List.of(), lua());

        MiCommplatform.getInstance().setPayAnswer(MiCommplatform.PAY_SUCCESS);
        // Without productId the order is not sent, even though payment would succeed.
        Bridge.luaCallSDKPayment("{\"cpOrderId\":\"A1\",\"serverId\":\"7\"}", 5);
        assertEquals(List.of(), lua());
        Bridge.luaCallSDKPayment(order, 5);
        String sent = lua().get(0);
        assertTrue(sent.startsWith("function 5: "));
        // The argument after the handler prefix is JSON, with errorno 0 and the order's cpOrderId
        // echoed back.
        JSONObject json = new JSONObject(sent.substring("function 5: ".length()));
        assertEquals(0, json.getInt("errorno"));
        assertEquals("A1", json.getString("cpOrderId"));
    }

    @Test
    public void aConfirmedExitCallsLua() {
        Bridge.luaCallSDKExit("{}", 11);
        // A confirmed exit calls its handler once with an empty argument.
        assertEquals(List.of("function 11: "), lua());
    }

    @Test
    public void roleReportsLogTheSceneAndDecodedNameAndTypesOneAndFiveStopEarly() {
        // dataType 4 logs scene levelUp and dataType 2 logs createRole. roleName is URL-decoded,
        // so "+" becomes a space and the percent escapes become the character shown.
        Bridge.luaCallSDKAchievement("{\"dataType\":4,\"roleName\":\"Li+Lei%E5%A4%A7\"}", 3);
        assertTrue(logged("TinySay", "scene_Id=levelUp, roleName=Li Lei大"));
        Bridge.luaCallSDKAchievement("{\"dataType\":2,\"roleName\":\"a\"}", 3);
        assertTrue(logged("TinySay", "scene_Id=createRole, roleName=a"));

        ShadowLog.clear();
        Bridge.luaCallSDKAchievement("{\"dataType\":5,\"roleName\":\"a\"}", 3);
        Bridge.luaCallSDKAchievement("{\"dataType\":1,\"roleName\":\"a\"}", 3);
        // dataType 5 and dataType 1 must log no scene line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TinySay")) {
            assertFalse(item.msg.startsWith("scene_Id"));
        }
    }

    @Test
    public void permissionIsRequestedWhenMissingAndAGrantSendsOne() {
        Bridge.checkAppPermission(4);
        assertEquals(List.of(), lua());
        // Without the phone-state permission, the check asks for it and sends nothing yet.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting it and delivering the result under the SDK's request code sends 1 to the same
        // handler.
        activity.onRequestPermissionsResult(SDK.REQUEST_READ_PHONE_STATE,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("function 4: 1"), lua());
    }

    @Test
    public void aDenialShowsTheDialogWhoseCloseSendsZeroAndWhoseSettingsComeBackToACheck() {
        Bridge.checkAppPermission(4);
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(SDK.REQUEST_READ_PHONE_STATE, phone, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back does not dismiss the dialog, so it must still be showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the click posted before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("function 4: 0"), lua());

        // A second denial shows the dialog again; its positive button opens this package's details
        // page in the system settings, expecting a result.
        activity.onRequestPermissionsResult(SDK.REQUEST_READ_PHONE_STATE, phone, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garrania.qmtf.mi", settings.getData().toString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Returning from settings after a grant checks again and sends 1, the second call after
        // the earlier 0.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals("function 4: 1", lua().get(1));
    }

    @Test
    public void deviceAndSdkInfoAnswerEachNameAndUnknownNames() {
        String id = Bridge.getDeviceInfo("deviceId");
        // 36 characters is the text form of a UUID, and a second call must return the same id.
        assertEquals(36, id.length());
        assertEquals(id, Bridge.getDeviceInfo("deviceId"));
        assertEquals(Build.VERSION.RELEASE, Bridge.getDeviceInfo("buildVersion"));
        assertEquals(Build.MODEL, Bridge.getDeviceInfo("buildModel"));
        assertTrue(Bridge.getDeviceInfo("ratio").matches("\\d+x\\d+"));
        assertTrue(Bridge.getDeviceInfo("arch").matches("32|64"));
        // "unkown" is the exact text expected for the IMEI here and for vip below.
        assertEquals("unkown", Bridge.getDeviceInfo("imei"));

        assertEquals("mi", Bridge.getSDKInfo("channel"));
        assertEquals("1", Bridge.getSDKInfo("apkVersionNo"));
        assertEquals("1.0", Bridge.getSDKInfo("apkVersion"));
        assertEquals("com.garrania.qmtf.mi", Bridge.getSDKInfo("packageName"));
        // umengId is empty and age is "-1" in this build.
        assertEquals("", Bridge.getSDKInfo("umengId"));
        assertEquals("-1", Bridge.getSDKInfo("age"));
        assertEquals("true", Bridge.getSDKInfo("init"));
        assertEquals("unkown", Bridge.getSDKInfo("vip"));
    }

    @Test
    public void webPageNetworkTypeSdcardAndInstallerReachAndroid() {
        Bridge.openWebWithURL("https://example.com/notice");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/notice", web.getDataString());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, Bridge.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, Bridge.getNetworkType());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once the storage state is mounted, the path is expected to be "/sdcard".
        assertEquals("/sdcard", Bridge.getSdcardPath());

        // updateVersion returns this fixed text and starts an install of the given file with the
        // APK MIME type.
        assertEquals("hirealok", Bridge.updateVersion("/sdcard/Download/game.apk"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("file:///sdcard/Download/game.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDisabledBackKeyDoesNothingAndAFirstEnabledPressOnlyShowsTheToast() {
        Bridge.setBackKeyEnable(false);
        // With the key disabled, neither onBackPressed nor a Back key-down shows a toast or
        // finishes the activity.
        activity.onBackPressed();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Bridge.setBackKeyEnable(true);
        // Once enabled, the first Back press is consumed and only shows the press-again toast; the
        // activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void moonCommonReadsTheDeviceAndNotchAndLowMemoryReachTheEngine() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        assertEquals("860000000000001", MoonCommon.getImei());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        // The MAC address is returned without its colons.
        assertEquals("aabbccddeeff", MoonCommon.getMacAddress());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network counts as connected, giving 1 until the network is removed.
        assertEquals(1, MoonCommon.isNetworkConnected());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, MoonCommon.isNetworkConnected());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals("nil", MoonCommon.getLocation());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // With no last known fix the answer is "nil"; with one, latitude and longitude are joined
        // by an underscore with six decimals each.
        assertEquals("39.900000_116.400000", MoonCommon.getLocation());

        // This Util is the plugin package's own class; it reports true once the system feature is
        // declared.
        assertFalse(Util.isHeteromorphism());
        shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(Util.isHeteromorphism());

        // Level 20 is TRIM_MEMORY_UI_HIDDEN and leaves textures alone; level 10,
        // TRIM_MEMORY_RUNNING_LOW, must make the engine remove unused textures.
        activity.onTrimMemory(20);
        assertFalse(logged("Cocos2dxActivity", "removeUnusedTextures"));
        activity.onTrimMemory(10);
        assertTrue(logged("Cocos2dxActivity", "removeUnusedTextures"));
    }
}
