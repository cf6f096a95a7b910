/*
 * Runs the whole plug-in in one Robolectric test the way a game would, printing results instead of
 * asserting them. The social calls come first, in a Unity activity's order: init, lifecycle,
 * Facebook login and its activity result, then posting, querying and saving state. The analytics,
 * AdX and Nanigans factory calls follow, and the Kinesis record is read back from disk.
 */
package com.nordanix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.AdX.tag.AdXConnect;
import com.kontagent.Kontagent;
import com.nanigans.android.sdk.NanigansEventManager;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.astats.AStatsFactory;
import com.unity3d.player.UnityPlayer;

import geoservice.GeoServiceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Plays the Unity host: makes the game's activity and calls the plug-in as a game would.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The Facebook SDK reads its application id from this meta-data key, so it has to be in
		// place before a session is created.
		Bundle metaData = activity.getApplicationInfo().metaData = new Bundle();
		metaData.putString("com.facebook.sdk.ApplicationId", "1234567890");
		// FacebookImpl and PlayGameServicesGlu take their activity from
		// UnityPlayer.currentActivity.
		UnityPlayer.currentActivity = activity;

		ASocial.Init(true);
		// With no saved bundle, the following Init starts a new session instead of restoring one.
		ASocial.SetBundleInstance(null);
		FacebookGlu.Init("SocialManager");
		ASocial.onStart();
		ASocial.onResume();
		FacebookGlu.onResume("1234567890");
		FacebookGlu.Login();
		// Delivers the login screen's answer as the host activity would. Idling the main looper
		// lets the queued callbacks and the user fetch finish before IsLoggedIn is read.
		ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("IsLoggedIn: " + FacebookGlu.IsLoggedIn());

		Map<String, String> post = new HashMap<String, String>();
		post.put("message", "A new high score");
		FacebookGlu.Post(post, false);
		FacebookGlu.FQLQuery("SELECT name FROM user WHERE uid = me()");
		System.out.println("GetAppID: " + FacebookGlu.GetAppID() + ", GetAccessToken: " + FacebookGlu.GetAccessToken()
				+ ", GetUserInfo(id): " + FacebookGlu.GetUserInfo("id"));
		Bundle outState = new Bundle();
		ASocial.onSaveInstanceState(outState);
		// Prints how many entries the session save put into outState.
		System.out.println("onSaveInstanceState: " + outState.size() + " saved");
		ASocial.onStop();

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("ASTATS_KONTAGENT_KEY", "example-key");
		properties.put("ASTATS_GLUANALYTICS_APP_NAME", "example-game");
		// The geo lookup uses the address GeoServiceStandIn.start() returns, so the record's geo
		// field comes from there.
		properties.put("ASTATS_GLUON_GEOLOOKUP", GeoServiceStandIn.start());
		AStatsFactory factory = new AStatsFactory(activity);
		factory.createAnalytics(properties, true, null, new HashMap<Integer, String>());
		System.out.println("Kontagent: " + Kontagent.lastApiKey + ", " + Kontagent.lastMode);
		// The record is written on another thread, so the loop polls up to 200 times at 50 ms,
		// about 10 seconds, before reading the file.
		File stream = new File(activity.getFilesDir(), "kinesis/glu_mobile_kinesis_qa");
		for (int i = 0; i < 200 && !stream.exists(); ++i) {
			Thread.sleep(50);
		}
		System.out.print("Kinesis: " + new String(Files.readAllBytes(stream.toPath()), "UTF-8"));

		factory.createAdX(true, true);
		System.out.println("AdX: first launch " + AdXConnect.lastIsFirstLaunch + ", log level " + AdXConnect.lastLogLevel);
		// The Facebook user id fetched at login becomes the Nanigans user id.
		factory.createNanigans("nanigans-app", "1234567890", FacebookGlu.GetUserInfo("id"), true);
		NanigansEventManager nanigans = NanigansEventManager.getInstance();
		System.out.println("Nanigans: " + nanigans.nanigansAppId + ", " + nanigans.facebookAppId + ", " + nanigans.userId);
	}
}
