// Stand-in for the Facebook SDK's Session (a sign-in service, not served here), with no network: a
// login screen's result, handed back through onActivityResult, opens it with a generated token or
// grants permissions when OK, else fails. The app id is the com.facebook.sdk.ApplicationId meta-data.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Nothing is sent over the network. An OK result from the started activity opens the session with
 * a random token. The real SDK instead gets its token from Facebook's login.
 */
public class Session implements Serializable {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity activity;
		final List<String> permissions = new ArrayList<String>();
		StatusCallback callback;
		int requestCode;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}

	public static class NewPermissionsRequest extends OpenRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			this.permissions.addAll(permissions);
		}
	}

	private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
	private static Session activeSession;

	private final String applicationId;
	private final ArrayList<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private transient OpenRequest pendingRequest;

	public Session(Context context) {
		Bundle metaData = context.getApplicationInfo().metaData;
		applicationId = metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putSerializable(SAVE_KEY, session);
	}

	public static Session restoreSession(Context context, StatusCallback callback, Bundle bundle) {
		Session session = (Session) bundle.getSerializable(SAVE_KEY);
		if (session != null) {
			session.callbacks = new ArrayList<StatusCallback>();
			session.addCallback(callback);
		}
		return session;
	}

	public void openForRead(OpenRequest request) {
		state = SessionState.OPENING;
		requestNewPublishPermissions(request);
	}

	/**
	 * This stub accepts the request in any state. The SDK's requestNewPublishPermissions throws
	 * for a session that is not open.
	 */
	public void requestNewPublishPermissions(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		pendingRequest = request;
		request.activity.startActivityForResult(
				new Intent().setClassName(request.activity, "com.facebook.LoginActivity"), request.requestCode);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (pendingRequest == null || requestCode != pendingRequest.requestCode) {
			return false;
		}
		Exception exception = null;
		if (resultCode == Activity.RESULT_OK) {
			permissions.addAll(pendingRequest.permissions);
			if (accessToken == null) {
				accessToken = UUID.randomUUID().toString();
			}
			state = isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
		} else {
			exception = new FacebookException("Log in attempt aborted.");
			if (!isOpened()) {
				state = SessionState.CLOSED_LOGIN_FAILED;
			}
		}
		pendingRequest = null;
		postStateChange(exception);
		return true;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		state = SessionState.CLOSED;
		postStateChange(null);
	}

	private void postStateChange(final Exception exception) {
		final SessionState newState = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}
}
