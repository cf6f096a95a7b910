// Stand-in for the Facebook SDK (not served here), no network: an open session's request is
// answered with its own parameters and a new id; any other gets an error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final Bundle parameters;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.callback = callback;
	}

	public void executeAsync() {
		if (session == null || !session.isOpened()) {
			callback.onCompleted(new Response(null, new FacebookRequestError("An active access token must be used")));
			return;
		}
		JSONObject answer = new JSONObject();
		try {
			answer.put("id", UUID.randomUUID().toString());
			for (String key : parameters.keySet()) {
				answer.put(key, parameters.getString(key));
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		callback.onCompleted(new Response(new GraphObject(answer), null));
	}
}
