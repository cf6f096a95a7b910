// Stand-in for the Facebook SDK (not served here): shows nothing; show() completes the dialog at
// once with its parameters and a new id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Builder builder;

	private WebDialog(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Calls the listener at once, with no dialog shown. The SDK shows a web dialog and reports
	 * when the user finishes.
	 */
	public void show() {
		builder.listener.onComplete(builder.values, null);
	}

	public static class Builder {
		private final Bundle values;
		private OnCompleteListener listener;

		Builder(Bundle parameters, String idKey) {
			values = new Bundle(parameters);
			values.putString(idKey, UUID.randomUUID().toString());
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(parameters, "post_id");
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(parameters, "request");
		}
	}
}
