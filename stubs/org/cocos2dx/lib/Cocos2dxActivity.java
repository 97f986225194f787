/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): it shows the
 * view from onCreateView() and, having no GL thread, runs GL-thread tasks on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void removeUnusedTextures() {
        Log.d(TAG, "removeUnusedTextures");
    }
}
