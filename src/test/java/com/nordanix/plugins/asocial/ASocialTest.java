/*
 * Checks ASocial's debug switch, and how its lifecycle and activity-result calls drive the shared
 * Play Games connection.
 */
package com.nordanix.plugins.asocial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASocialTest {
	/**
	 * Reads PlayGameServicesGlu's private static client by reflection to see its connection state,
	 * so a lifecycle call must already have built the client.
	 */
	private static boolean connected() throws Exception {
		Field field = PlayGameServicesGlu.class.getDeclaredField("googleApiClient");
		field.setAccessible(true);
		return ((GoogleApiClient) field.get(null)).isConnected();
	}

	@Test
	public void initTurnsDebugOnFromTheFlagOrAGludebugFile() throws Exception {
		ASocial.Init(false);
		assertFalse(ASocial.DEBUG);
		// A .gludebug file in external storage turns DEBUG on even though Init is given false.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".gludebug").createNewFile());
		ASocial.Init(false);
		assertTrue(ASocial.DEBUG);
	}

	@Test
	public void lifecycleAndPlayGamesResultsDriveTheConnection() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ASocial.onStart();
		assertTrue(connected());
		ASocial.onStop();
		assertFalse(connected());
		ASocial.onResume();
		assertTrue(connected());

		// After a stop, a cancelled RC_RESOLVE leaves the client disconnected. The test expects a
		// reconnect request under the unrecognised code 1234 to leave it disconnected too, while
		// the same response under RC_SHOW_INBOX reconnects it.
		ASocial.onStop();
		ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_CANCELED, null);
		ASocial.onActivityResult(1234, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertFalse(connected());
		ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_OK, null);
		assertTrue(connected());
		ASocial.onStop();
		ASocial.onActivityResult(ASocial.RC_SHOW_INBOX, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertTrue(connected());
	}
}
