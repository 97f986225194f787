/*
 * Hands strings from Java to the Lua side of a Cocos2d-x game, either to a global function looked
 * up by name or to a Lua function handle. Both paths post the call to the GL thread with
 * runOnGLThread instead of calling Lua from the caller's thread.
 */
package com.norrirel.utils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class CallLuaUtil {
	
	public static void luaCallByName(final Cocos2dxActivity act, final String functionName, final String params)
	{	
		act.runOnGLThread(new Runnable() {
			public void run() {
				Util.logI(functionName, "begin");
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, params);
				Util.logI(functionName, "end");
			}
		});
	}
	
	public static void loginCallBack(final Cocos2dxActivity act, final String params)
	{

		luaCallByName(act,"_G_LOGIN_CALLBACK", params);
	}
	
	public static void luaCallback(final Cocos2dxActivity act,final int funcid, final String params) {
		if(funcid == 0)return;
		// 在GL线程中调用lua函数，调用后释放该函数引用
		act.runOnGLThread(new Runnable() {
			public void run() {
		        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcid, params);
		        // Each handle is therefore usable once, so callers must not pass the same funcid
		        // again.
		        Cocos2dxLuaJavaBridge.releaseLuaFunction(funcid);
			}
		});	
	}

}
