/*
 * Launches GameActivity under Robolectric and checks what its start-up sets up: the activity
 * registered with Bridge, the Cocos2d-x GL view as its content, the screen kept on and the SDK
 * initialised.
 */
package com.garrania.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.garrania.plugin.Bridge;
import com.norrirel.utils.MoonCommon;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void launchRegistersTheActivityShowsTheGlViewAndStartsTheSdk() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertSame(activity, Bridge.getCocosActivity());
        // MoonCommon starting an install intent shows that it can reach this activity as well.
        MoonCommon.updateVersion("/game.apk");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL surface view must be the first child of the content view.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("true", Bridge.getSDKInfo("init"));
    }
}
