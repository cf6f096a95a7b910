// Stand-in for the Facebook SDK (not served here): records the app id of an install to publish.
package com.facebook;

import android.content.Context;

public final class Settings {
	public static String lastPublishedAppId;

	public static void publishInstallAsync(Context context, String applicationId) {
		lastPublishedAppId = applicationId;
	}
}
