/*
 * Base class for plugins that adds shared plumbing: Lua callbacks run on the Cocos GL thread, a
 * per-plugin pending-order store in SharedPreferences, and background HTTP GET/POST helpers that
 * report to an OnHttpComplete listener. Several Plugin methods get defaults that only log. A
 * subclass must set applicationCtx before using the order store or HTTP helpers, and setCocosCtx
 * must run before any luaCallback.
 */
package com.garrania.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import com.norrirel.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginCocosAware implements Plugin {

	protected Context applicationCtx;
	protected Activity mainActivity;
	protected Cocos2dxActivity cocosCtx;
	protected String name;

	/**
	 * The prefs file name is this prefix plus the plugin name, so each plugin keeps its own order
	 * list.
	 */
	public static final String PREFIX_ORDER_PREFS = "ORDERS_";
	public static final String ORDER_STATUS_PENDING = "pending";

	// salt for hashing
	protected static final String SALT = "SALT_PLACEHOLDER";

	public static interface OnHttpComplete {
		void onComplete(String result);
	}

	public PluginCocosAware(String name) {
		this.name = name;
	}

	@Override
	public void quickStart(int callbackId) {
		Log.e(this.name, "Not implemented in this plugin");
		// Still answers the Lua side with an empty string through callbackId.
		luaCallback(callbackId, "");
	}

	@Override
	public void openBBS(String uid) {
		Log.e(this.name, "Not implemented in this plugin");
	}

	@Override
	public void antiAddictionQuery(String uid, String isCardNum, int callbackId) {
		Log.e(this.name, "Not implemented in this plugin");
	}

	@Override
	public void setCocosCtx(Cocos2dxActivity activity) {
		this.cocosCtx = activity;
		this.mainActivity = null;
	}

	@Override
	public void luaCallback(int callbackId, String params) {
		// An id of 0 means no Lua function was passed, so nothing is scheduled.
		if (callbackId == 0) return;
		final int callback = callbackId;
		final String params2 = params;
		cocosCtx.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, params2);
				// The handle is released after its single call, so each callbackId can be answered
				// only once.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
			}
		});
	}

	@Override
	public void luaCallback(String globalFunc, final String params) {
		final String gobalFunc = globalFunc;
		cocosCtx.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// Global functions are looked up by name and need no release.
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(gobalFunc, params);
			}
		});
	}

	/**
	 * get the first pending order number
	 */
	protected String getPendingOid() {
		// Each entry maps an order id to a status. The method returns the first key whose value is
		// "pending" in the map's iteration order, or null when none is pending.
		Map<String, ?> sp = applicationCtx.getSharedPreferences(PREFIX_ORDER_PREFS + name,
				Context.MODE_PRIVATE).getAll();
		for (String key : sp.keySet()) {
			Object state = sp.get(key);
			if (ORDER_STATUS_PENDING.equals(state)) {
				return key;
			}
		}
		return null;
	}

	protected void pushPendingOrder(String oid) {
		SharedPreferences sp = applicationCtx.getSharedPreferences(PREFIX_ORDER_PREFS + name,
				Context.MODE_PRIVATE);
		// commit writes synchronously, so the order is stored before this returns.
		sp.edit().putString(oid, ORDER_STATUS_PENDING).commit();
	}

	protected void completePendingOrder(String oid) {
		SharedPreferences sp = applicationCtx.getSharedPreferences(PREFIX_ORDER_PREFS + name,
				Context.MODE_PRIVATE);
		// Removing the key, rather than storing another status, is what marks the order complete.
		sp.edit().remove(oid).commit();
	}

	@Override
	public void pause() {
		Log.d(this.name, "pause not implemented in this plugin");
	}

	@Override
	public void resume() {
		Log.d(this.name, "resume not implemented in this plugin");
	}

	protected void httpSyncGet(final String uri, final OnHttpComplete callback) {
		// Despite the name, the request runs on a new thread, and callback is invoked on that
		// thread rather than the UI or GL thread.
		new Thread() {
			@Override
			public void run() {
				String res = "";
				InputStream inStream;
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance(name, applicationCtx);
				HttpParams params = new BasicHttpParams();
				params.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30 * 1000);
				HttpGet get = new HttpGet(uri);
				try {
					HttpResponse response = httpClient.execute(get);
					// The result is the body on status 200, "" on any other status, and "fail"
					// when an IOException occurs.
					if (response.getStatusLine().getStatusCode() == 200) {
						inStream = response.getEntity().getContent();
						res = readFromInput(inStream);
					} else {
						res = "";
					}
					// Consumes the entity, if the reply has one, whether or not it was read, before the
					// client is closed.
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
					// This differs from "", so callers can tell a network failure from a non-200
					// reply.
					res = "fail";
				} finally {
					httpClient.close();
				}
				callback.onComplete(res);

				Util.logI("httpSyncGet", "httpSyncGet res=" + res);
			}
		}.start();
	}

	/* postRequest */
	protected void httpSyncPost(final String uri, final OnHttpComplete callback) {
		// Same flow and results as httpSyncGet, but sends a POST with no body.
		new Thread() {
			@Override
			public void run() {
				String res = "";
				InputStream inStream;
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance(name, applicationCtx);
				HttpParams params = new BasicHttpParams();
				params.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 30 * 1000);
				HttpPost post = new HttpPost(uri);
				try {
					HttpResponse response = httpClient.execute(post);
					if (response.getStatusLine().getStatusCode() == 200) {
						inStream = response.getEntity().getContent();
						res = readFromInput(inStream);
					} else {
						res = "";
					}
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
					res = "fail";
				} finally {
					httpClient.close();
				}
				callback.onComplete(res);

				Util.logI("httpSyncGet", "httpSyncGet res=" + res);
			}
		}.start();
	}

	protected String readFromInput(InputStream in) throws IOException {
		// Decodes with the platform default charset.
		BufferedReader bin = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();

		String line;
		while ((line = bin.readLine()) != null) {
			// readLine strips line breaks, so a multi-line body comes back joined, for example
			// "a\nb" becomes "ab".
			sb.append(line);
		}

		return sb.toString();
	}

	protected JSONObject toJson(String res) {
		if (!TextUtils.isEmpty(res)) {
			try {
				JSONObject jObject = new JSONObject(res);
				return jObject;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Returns null for empty input or for text that does not parse as a JSON object.
		return null;
	}

	public static void AppOnCreate() {

	}
}
