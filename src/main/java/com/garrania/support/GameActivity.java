/*
 * Hosts the Cocos2d-x game screen and forwards each lifecycle and result callback to SDK. It keeps
 * the window awake and in immersive full-screen mode, and shows a loading screen until the hot
 * update reports that everything was updated. It also drives the phone-state permission flow: a
 * denied request opens a dialog that either sends the user to app settings, whose return re-runs
 * SDK.checkAppPermission, or reports "0" to Bridge. The back key needs two presses within two
 * seconds to exit, and is ignored while Bridge disables it.
 */
package com.garrania.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norrirel.utils.MoonCommon;
import com.garrania.plugin.Bridge;
import com.garrania.plugin.Util;
import com.sdk.SDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Cocos2dxActivity{
    protected static final String TAG = GameActivity.class.getSimpleName();
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 means
     * the first press only shows the toast.
     */
    private long exitTime = 0;
    /**
     * Set in onCreateView, and hideSystemUI dereferences it, so hideSystemUI must not run before
     * the view exists.
     */
    private Cocos2dxGLSurfaceView glSurfaceView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered with Bridge and MoonCommon before super.onCreate, so both
        // already hold it during the base class's setup. SDK.onCreate runs after the window
        // exists, and the loading screen is attached last.
        Bridge.setCocosActivity(this);
        MoonCommon.setContext(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SDK.onCreate();
        // The hot update runs behind the loading screen, which leaves once everything is in place.
        LoadingFragment.attachTo(this, new LoadingFragment.UpdateCompleteListener() {
            @Override
            public void onUpdateComplete(LoadingFragment fragment, boolean allUpdated) {
                // A false allUpdated leaves the loading screen in place. Detaching is posted to
                // the UI thread, so the fragment change happens there whatever thread reports
                // completion.
                if (allUpdated) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingFragment.detachFrom(GameActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for other request codes are ignored here.
        if (requestCode == SDK.REQUEST_READ_PHONE_STATE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && SDK.hasAllPermissionsGranted(grantResults)) {
                Util.d("app permission get success and init sdk !");
                // Checking again now finds the permission granted and reports "1" to Bridge.
                SDK.checkAppPermission();
            } else {
                Util.d("ActivityCompat shouldShowRequestPermissionRationale false");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("权限设置");
                // Only its buttons close it, so the answer always reaches Bridge.
                builder.setCancelable(false);
                builder.setMessage("为了游戏正常的更新运行，请允许游戏获取手机的存储权限");
                builder.setPositiveButton("前往应用设置", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's system settings page. Request code 999 makes
                        // onActivityResult run the permission check again on return.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        Bridge.getCocosActivity().startActivityForResult(intent, 999);
                    }
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(GameActivity.this, "权限被拒绝", Toast.LENGTH_LONG).show();
                        Bridge.checkAppPermissionCallback("0");
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDK.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDK.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDK.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDK.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDK.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDK.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDK.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDK.onActivityResult(requestCode, resultCode, data);
        // On return from settings the permission is checked again. If it is still missing, a new
        // request is made, which can bring the dialog back.
        if (requestCode == 999) {
            SDK.checkAppPermission();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDK.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees textures the engine no longer uses.
        super.removeUnusedTextures();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Trim levels below TRIM_MEMORY_UI_HIDDEN get the same texture cleanup as onLowMemory.
        // Higher levels only reach the base class.
        if (level < TRIM_MEMORY_UI_HIDDEN) {
            onLowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again each time focus returns, since the system can clear
        // them.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        hideSystemUI();
        // Requests RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    private void hideSystemUI() {
        // Immersive sticky mode needs API 19, so on older versions the system bars stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            glSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While Bridge disables the back key, it goes to super, which ends in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && Bridge.isBackKeyEnable()) {
            // A first press, or a press more than 2000 ms after the last toast, shows the toast
            // and restarts the window. A press within that window finishes the activity and ends
            // the process. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms
            // and 2500 ms only show the toast again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            // An enabled back key is consumed here on both branches and never passed to super.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GameActivity.this, "SDK init failed", Toast.LENGTH_SHORT).show();
                GameActivity.this.finish();
                System.exit(0);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!Bridge.isBackKeyEnable()) {
            Log.d("Tiny", "can't onBackPressed");
            return;
        }
        // Default back handling runs first, then SDK is told, and SDK does nothing with it.
        super.onBackPressed();
        SDK.onBackPressed();
        Log.d("Tiny", "onBackPressed");
    }
}
