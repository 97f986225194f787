/*
 * Wraps android.util.Log so every message uses the fixed tag "TinySay". It also detects an
 * irregular (heteromorphic) screen shape, first through a package manager system feature flag and
 * then through a reflective call to android.util.FtFeature. The screen check needs Bridge's
 * activity to be set first.
 */
package com.garrania.plugin;

import android.util.Log;

import java.lang.reflect.Method;

public class Util {
  private static final String DEBUG_TAG = "TinySay";
  
  public static void v(String message){
    Log.v(DEBUG_TAG,message);
  }
	public static void d(String message) {
    Log.d(DEBUG_TAG, message);
  }
	public static void i(String message){
    Log.i(DEBUG_TAG, message);
  }
	public static void w(String message){
    Log.w(DEBUG_TAG, message);
  }
	public static void e(String message){
    Log.e(DEBUG_TAG, message);
  }
  /**
   * Returns true if the system feature is declared. Otherwise it loads android.util.FtFeature by
   * reflection and returns its isFeatureSupport result for the argument 32. If the class is
   * absent, or any reflective step throws, the exception is printed and the method returns false.
   */
  public static boolean isHeteromorphism() {
    if (Bridge.getCocosActivity().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
      return true;
    } else {
      try {
        Class<?> ftFeatureCls = Class.forName("android.util.FtFeature");
        if (ftFeatureCls != null) {
          ftFeatureCls.newInstance();
          Method m = ftFeatureCls.getMethod("isFeatureSupport", Integer.class);
          Boolean isHeteromorphismObj = (Boolean) m.invoke(ftFeatureCls, 32);
          return isHeteromorphismObj;
        }
      }catch (Exception e) {
        System.out.print(e);
      }
    }
    return false;
  }
}
