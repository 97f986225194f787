/*
 * Defines the contract between the Cocos2d-x game activity and a platform plugin. It covers
 * initialization and login with completion listeners, payment and Lua callbacks, and lifecycle
 * hooks that mirror the activity's own.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public interface Plugin extends MarketPlugin {

	public interface PluginInitComplete {
		void initComplete(boolean isSuccess);
	}

	public interface LoginListener {
		void afterLogin(String params);
	}

	void init(PluginInitComplete lis, Activity activity);

	void login(Activity ac, String tmpId, LoginListener callback);

	void preLogin(Activity ac, String tmpId, LoginListener lis);

	void reportloginGameRole(String info);

	void payCallback(int result);

	void luaCallback(String globalFunc, String params);

	/**
	 * This overload targets a registered Lua function handle, while the string overload calls a
	 * global Lua function by name.
	 */
	void luaCallback(int callbackId, String params);

	void start();

	void resume();

	void pause();

	void stop();

	void restart();

	void newIntent(Intent intent);

	void activityResult(int requestCode, int resultCode, Intent data);

	void destroy();

	void setCocosCtx(Cocos2dxActivity activity);

	void setup(String key);
}
