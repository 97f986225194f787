/*
 * Declares an empty splash activity.
 */
package com.garrania.support;

import android.app.Activity;

public class SplashActivity extends Activity {

}
