/*
 * Static entry points that let a Unity game drive Facebook login, posting, requests, permissions
 * and queries through one lazily created FacebookImpl. Init posts the creation of that instance to
 * the UI thread. While it is still null, every other method logs an error and returns false, an
 * empty string or nothing. Most data calls also require an open active Session, checked through
 * IsLoggedIn. Map arguments are copied into a Bundle of strings before they are handed to the
 * instance.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.Settings;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookGlu {
	/**
	 * Name of the Unity object passed to FacebookImpl.Init; it is kept from an earlier call when a
	 * later Init passes null or an empty string.
	 */
	private static String unityGameObjectName;
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookGlu.class);

	private static FacebookImpl facebookImpl = null;

	public static void Init(final String unityGameObject) {
		sLog.debug("FacebookGlu.Init()");

		if (unityGameObject != null && !unityGameObject.equals("")) {
			unityGameObjectName = unityGameObject;
		}

		// Creation runs on the UI thread, so facebookImpl can still be null right after Init
		// returns when Init is called from another thread; calls made in that window hit the
		// not-initialised guards.
		if (facebookImpl == null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					facebookImpl = new FacebookImpl();
					facebookImpl.Init(unityGameObjectName);
				}
			});
		}

	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		sLog.debug("onActivityResult( " + requestCode + ", "
				+ resultCode + ", "
				+ ((data==null) ? "null" : data.getAction())
				+ " )");

		// Results that arrive before the instance exists are dropped without a log entry.
		if (facebookImpl != null) {
			facebookImpl.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onDestroy() {
		sLog.debug("FacebookGlu.onDestroy()");

		if (facebookImpl == null) {
			sLog.error("onDestroy() called before Init()");
			return;
		}
		facebookImpl.onDestroy();
	}

	public static void onPause() {
		sLog.debug("FacebookGlu.onPause()");

		if (facebookImpl == null) {
			sLog.error("onPause() called before Init()");
			return;
		}
		facebookImpl.onPause();
	}

	public static void onResume(String AppID) {
		sLog.debug("FacebookGlu.onResume()");

		if (facebookImpl == null) {
			sLog.error("onResume() called before Init()");
			return;
		}

		// Install publishing happens only here on resume and only after the instance exists, so a
		// resume before Init skips both steps.
		facebookImpl.onResume();
		PublishInstalls(AppID);
	}

	public static void PublishInstalls(final String AppID) {
		sLog.debug("FacebookGlu.PublishInstalls(" + AppID + ")");

		// This method has no initialisation guard, so it can be called directly even before Init.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Settings.publishInstallAsync(
						UnityPlayer.currentActivity, AppID);
			}
		});
	}

	public static boolean IsLoggedIn() {
		sLog.debug("FacebookGlu.IsLoggedIn()");

		if (facebookImpl == null) {
			sLog.error("IsLoggedIn() called before Init()");
			return false;
		} else {
			// Returns true only when the active Session is open; the instance check above keeps
			// this line from running before Init.
			return Session.getActiveSession().isOpened();
		}
	}

	/**
	* @brief Post to Facebook
	*/
	public static void Post(Map params, boolean useDialog) {
		sLog.debug("FacebookGlu.Post( params )");
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("Post() called before Init() OR user not logged in.");
			return;
		}
		// Each key and value is cast to String, so a non-string entry throws ClassCastException.
		// it.remove() empties the caller's map as entries are copied, so the same map cannot be
		// reused for a second call.
		Iterator it = params.entrySet().iterator();
		Bundle postParams = new Bundle();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			postParams.putString((String) pairs.getKey(), (String) pairs.getValue());

			if (params != null) {
				sLog.debug("Key: {} | Value: {}",
						pairs.getKey(), pairs.getValue());
			}
			it.remove();
		}
		facebookImpl.Post(postParams, useDialog);
	}

	/**
	* @brief Request more write permissions from user when needed.
	*/
	public static void RequestPermission(String permission) {
		sLog.debug("FacebookGlu.RequestPermission( " + permission + " )");
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("RequestPermission() called before Init() OR user not logged in.");
			return;
		}
		facebookImpl.RequestPermission(permission);
	}

	/**
	* @brief Check if user granted the permission
	*/
	public static boolean HasPermission(String permission) {
		sLog.debug("FacebookGlu.HasPermission( " + permission + " )");
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("HasPermission() called before Init() OR user not logged in.");
			return false;
		}

		return facebookImpl.HasPermission(permission);
	}

	/**
	* @brief Facilitates requests to FB's API
	*/
	public static void Request(boolean dialog, Map args) {
		sLog.debug("FacebookGlu.Request(" + dialog + ",params)");
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("Request() called before Init() OR user not logged in.");
			return;
		}
		// This is the same copy as in Post: entries move into the Bundle and are removed from
		// args, which leaves the caller's map empty.
		Iterator it = args.entrySet().iterator();
		Bundle params = new Bundle();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			params.putString((String) pairs.getKey(), (String) pairs.getValue());
			if (params != null) {
				sLog.debug("Key:" + pairs.getKey()
						+ " | Value:" + pairs.getValue());
			}
			it.remove();
		}
		facebookImpl.Request(dialog, params);
	}

	/**
	* @brief Facilitate FQL calls to FB's backend.
	*/
	public static void FQLQuery(String query) {
		sLog.debug("FacebookGlu.FQLQuery( " + query + " )");
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("FQLQuery() called before Init() OR user not logged in.");
			return;
		}
		// Calls the static FQLQuery on FacebookImpl; the instance is only checked here, not used.
		FacebookImpl.FQLQuery(query);
	}

	public static void Login() {
		sLog.debug("FacebookGlu.Login()");

		if (facebookImpl == null) {
			sLog.error("Login() called before Init()");
			return;
		}
		facebookImpl.Login();

	}

	public static void Logout() {
		sLog.debug("FacebookGlu.Logout()");

		if (facebookImpl == null) {
			sLog.error("Logout() called before Init()");
			return;
		}
		facebookImpl.Logout();

	}

	public static void onSaveInstanceState(Bundle outstate) {
		sLog.debug("FacebookGlu.onSaveInstanceState(" + outstate + ")");

		if (facebookImpl == null) {
			sLog.error("onSaveInstanceState() called before Init()");
			return;
		}

		facebookImpl.onSaveInstanceState(outstate);
	}

	/**
	* @brief Returns the AppID
	*/
	public static String GetAppID() {
		sLog.debug("FacebookGlu.GetAppID()");
		// Returns an empty string rather than null when not ready, so callers test for empty to
		// detect that case.
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("GetAppID() called before Init() OR user not logged in.");
			return "";
		}
		return facebookImpl.GetAppID();
	}

	/**
	* @brief Returns the AccessToken
	*/
	public static String GetAccessToken() {
		sLog.debug("FacebookGlu.GetAccessToken()");
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("GetAccessToken() called before Init() OR user not logged in.");
			return "";
		}
		return facebookImpl.GetAccessToken();
	}

	/**
	* @brief Returns user data.
	* @param - string describing what data user requests.
	*/
	public static String GetUserInfo(String dataCategory) {
		sLog.debug("FacebookGlu.GetUserInfo( " + dataCategory + " )");
		if (facebookImpl == null || !IsLoggedIn()) {
			sLog.error("GetUserInfo() called before Init() OR user not logged in.");
			return "";
		}
		return facebookImpl.GetUserInfo(dataCategory);
	}
}
