/*
 * Connects a Unity game to the Facebook SDK. Each public method acts on the active Session, and
 * each asynchronous outcome goes back to Unity as a message on the game object named in Init. Init
 * must run first: it stores that name and installs a session, restoring a saved one when
 * ASocial.mSavedInstanceState is set. Login opens the session for reading. statusCallback then
 * fetches the "me" graph object, keeps it in user and reports the login, while a token update
 * reports the permission list. Post, Request and FQLQuery either show a web dialog or send an
 * async graph request, and both paths report through sendToUnity.
 */
package com.nordanix.plugins.asocial.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookImpl {
	private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookImpl.class);

	/**
	 * Static so that the static helpers and FQLQuery can send messages too; Init sets it, and
	 * every instance shares it.
	 */
	private static String unityGameObjectName;

	private final Activity activity = UnityPlayer.currentActivity;
	private GraphObject user = null;

	/**
	 * An exception counts as a Permission error when the session is already open, and as a Login
	 * error otherwise. OPENED goes on to fetch the user before login is reported.
	 * OPENED_TOKEN_UPDATED, seen after a permission request, sends the current permission list.
	 */
	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			sLog.debug("Session state: " + state);

			if (exception != null) {
				sendToUnity(session.isOpened() ? "Permission" : "Login", exception.getMessage(), null);
			} else if (state == SessionState.OPENED) {
				fetchUser(session);
			} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
				sendToUnity("Permission", null, session.getPermissions().toString());
			}
		}
	};

	/**
	 * The Unity method name is built from the event and from whether error is null, and only one
	 * of error or result is passed. For example, "Post" with no error calls OnPostComplete with
	 * result, and "Post" with error "x" calls OnPostError with "x".
	 */
	private static void sendToUnity(String event, String error, String result) {
		UnityPlayer.UnitySendMessage(unityGameObjectName, "On" + event + (error == null ? "Complete" : "Error"),
				error == null ? result : error);
	}

	/**
	 * On failure, Unity gets the graph error message; otherwise it gets the reply's whole JSON
	 * object as text.
	 */
	private static Request.Callback graphCallback(final String event) {
		return new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					sendToUnity(event, response.getError().getErrorMessage(), null);
				} else {
					sendToUnity(event, null, response.getGraphObject().getInnerJSONObject().toString());
				}
			}
		};
	}

	/**
	 * On success, only the value under idKey reaches Unity, for example post_id for the feed
	 * dialog; Bundle.getString gives null when that key is absent.
	 */
	private static WebDialog.OnCompleteListener dialogListener(final String event, final String idKey) {
		return new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null) {
					sendToUnity(event, error.getMessage(), null);
				} else {
					sendToUnity(event, null, values.getString(idKey));
				}
			}
		};
	}

	public void Init(String unityGameObject) {
		unityGameObjectName = unityGameObject;

		// A saved session is restored with statusCallback attached. When there is no saved state,
		// or restoring yields null, a fresh session is made active instead.
		Session session = null;
		if (ASocial.mSavedInstanceState != null) {
			session = Session.restoreSession(activity, statusCallback, ASocial.mSavedInstanceState);
		}
		if (session == null) {
			session = new Session(activity);
		}
		Session.setActiveSession(session);
	}

	/**
	 * Login counts as complete only when this request returns. On success, the graph object is
	 * kept in user so that GetUserInfo can read it.
	 */
	private void fetchUser(Session session) {
		new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					sendToUnity("Login", response.getError().getErrorMessage(), null);
				} else {
					user = response.getGraphObject();
					sendToUnity("Login", null, user.getInnerJSONObject().toString());
				}
			}
		}).executeAsync();
	}

	public void Login() {
		Session session = Session.getActiveSession();
		// A Login while already open sends nothing to Unity.
		if (session.isOpened()) {
			sLog.debug("Login() called while logged in");
			return;
		}
		// A closed session, for example after Logout or a cancelled login, is replaced by a new
		// one before opening.
		if (session.isClosed()) {
			session = new Session(activity);
			Session.setActiveSession(session);
		}
		// The login screen's result comes back through onActivityResult under this request code.
		session.openForRead(new Session.OpenRequest(activity)
				.setCallback(statusCallback)
				.setRequestCode(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE));
	}

	public void Logout() {
		// Clearing user makes GetUserInfo return empty strings until the next login fetches the
		// user again.
		user = null;
		Session.getActiveSession().closeAndClearTokenInformation();
	}

	/**
	 * Both paths report as the Post event: the feed dialog sends post_id, and the graph path POSTs
	 * params to me/feed and sends the reply's JSON.
	 */
	public void Post(Bundle params, boolean useDialog) {
		Session session = Session.getActiveSession();
		if (useDialog) {
			new WebDialog.FeedDialogBuilder(activity, session, params)
					.setOnCompleteListener(dialogListener("Post", "post_id"))
					.build()
					.show();
		} else {
			new Request(session, "me/feed", params, HttpMethod.POST, graphCallback("Post")).executeAsync();
		}
	}

	public void RequestPermission(String permission) {
		// Asks for a single publish permission. The outcome arrives through statusCallback as
		// OnPermissionComplete with the list, or as OnPermissionError.
		Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, Arrays.asList(permission));
		request.setRequestCode(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE);
		Session.getActiveSession().requestNewPublishPermissions(request);
	}

	public boolean HasPermission(String permission) {
		return Session.getActiveSession().getPermissions().contains(permission);
	}

	/**
	 * The requests dialog reports its "request" value; otherwise params are POSTed to
	 * me/apprequests and the reply's JSON is reported.
	 */
	public void Request(boolean dialog, Bundle params) {
		Session session = Session.getActiveSession();
		if (dialog) {
			new WebDialog.RequestsDialogBuilder(activity, session, params)
					.setOnCompleteListener(dialogListener("Request", "request"))
					.build()
					.show();
		} else {
			new Request(session, "me/apprequests", params, HttpMethod.POST, graphCallback("Request")).executeAsync();
		}
	}

	/**
	 * Static, so it relies only on the active session and the stored game object name. The query
	 * travels as the q parameter of a GET on fql.
	 */
	public static void FQLQuery(String query) {
		Bundle params = new Bundle();
		params.putString("q", query);
		new Request(Session.getActiveSession(), "fql", params, HttpMethod.GET, graphCallback("FQLQuery")).executeAsync();
	}

	public String GetAppID() {
		return Session.getActiveSession().getApplicationId();
	}

	public String GetAccessToken() {
		return Session.getActiveSession().getAccessToken();
	}

	public String GetUserInfo(String dataCategory) {
		// Gives an empty string before any login. optString also gives an empty string for a key
		// the user object lacks, for example birthday.
		return user == null ? "" : user.getInnerJSONObject().optString(dataCategory);
	}

	/**
	 * Every activity result is forwarded, and the session finishes a pending login or permission
	 * request from it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * statusCallback is attached while resumed; onPause and onDestroy detach it again.
	 */
	public void onResume() {
		Session.getActiveSession().addCallback(statusCallback);
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	public void onDestroy() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	/**
	 * Init restores this bundle when it is later handed back through ASocial.mSavedInstanceState.
	 */
	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}
}
