/*
 * Keeps one Play Games API client and drives its connection from the activity lifecycle and from
 * activity results. The client is static and built lazily on the current Unity activity, so every
 * caller shares it, along with the activity it was first built with.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PlayGameServicesGlu {
	private static final XLogger sLog = XLoggerFactory.getXLogger(PlayGameServicesGlu.class);

	private static GoogleApiClient googleApiClient = null;

	/**
	 * Built on first use, so UnityPlayer.currentActivity must be set before any lifecycle call.
	 */
	private static GoogleApiClient getClient() {
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
					.addApi(Games.API)
					.build();
		}
		return googleApiClient;
	}

	public static void onStart() {
		sLog.debug("PlayGameServicesGlu.onStart()");

		getClient().connect();
	}

	public static void onStop() {
		sLog.debug("PlayGameServicesGlu.onStop()");

		getClient().disconnect();
	}

	public static void onResume() {
		sLog.debug("PlayGameServicesGlu.onResume()");

		// Connects only when not already connected, so calling onResume after onStart adds no
		// second connect.
		if (!getClient().isConnected()) {
			getClient().connect();
		}
	}

	public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
		sLog.debug("PlayGameServicesGlu.onActivityResult( " + requestCode + ", " + responseCode + " )");

		// RC_RESOLVE with RESULT_OK connects, and RESULT_RECONNECT_REQUIRED under any request code
		// reconnects. Every other result is only logged, for example RC_RESOLVE with
		// RESULT_CANCELED.
		if (requestCode == ASocial.RC_RESOLVE && responseCode == Activity.RESULT_OK) {
			getClient().connect();
		} else if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			getClient().reconnect();
		} else {
			sLog.debug("Nothing to do");
		}
	}
}
