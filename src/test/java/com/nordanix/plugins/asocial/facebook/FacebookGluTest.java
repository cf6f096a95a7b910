/*
 * Drives FacebookGlu through login, logout, posts, requests, permissions, FQL, saved sessions and
 * pause/resume, reading each Unity message from standard output. setUp gives every test a fresh
 * activity with app id 4242, clears FacebookGlu's cached facebookImpl and the active session, and
 * captures System.out; tearDown restores it. Screens are answered with an activity result under
 * the Facebook request code, followed by idling the main looper so that async callbacks run.
 */
package com.nordanix.plugins.asocial.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.Settings;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookGluTest {
	/**
	 * Matches exactly 36 characters of lowercase hex digits and hyphens, the shape of the ids and
	 * tokens these tests expect.
	 */
	private static final String ID = "[0-9a-f-]{36}";

	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	/**
	 * Kept so tearDown can put the real standard output back.
	 */
	private final PrintStream stdout = System.out;

	@Before
	public void setUp() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle metaData = UnityPlayer.currentActivity.getApplicationInfo().metaData = new Bundle();
		metaData.putString("com.facebook.sdk.ApplicationId", "4242");
		forgetFacebook();
		ASocial.SetBundleInstance(null);
		System.setOut(new PrintStream(unity, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/**
	 * Resets the static facebookImpl by reflection and drops the active session, so a test, or a
	 * second Init inside one test, starts as if nothing had run.
	 */
	private static void forgetFacebook() throws Exception {
		Field impl = FacebookGlu.class.getDeclaredField("facebookImpl");
		impl.setAccessible(true);
		impl.set(null, null);
		Session.setActiveSession(null);
	}

	/**
	 * Takes the text after the last "UnitySendMessage(Social, " prefix, which is 25 characters
	 * long. An example result is "OnLoginError, Log in attempt aborted.)", closing parenthesis
	 * included.
	 */
	private String lastMessage() {
		String out = unity.toString();
		return out.substring(out.lastIndexOf("UnitySendMessage(Social, ") + 25).trim();
	}

	/**
	 * Answers the pending login or permission screen, then idles the main looper so the callbacks
	 * and any user fetch complete.
	 */
	private static void screenResult(int result) {
		ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, result, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs Init with game object Social, then Login, then the screen's answer.
	 */
	private static void logIn(int result) {
		FacebookGlu.Init("Social");
		FacebookGlu.Login();
		screenResult(result);
	}

	@Test
	public void loginCompletesThroughASocialOnlyWhenOkAndLogoutEndsIt() {
		// A cancelled screen sends OnLoginError and leaves the user logged out. A later Login
		// still works because the closed session is replaced.
		logIn(Activity.RESULT_CANCELED);
		assertFalse(FacebookGlu.IsLoggedIn());
		assertEquals("OnLoginError, Log in attempt aborted.)", lastMessage());

		FacebookGlu.Login();
		screenResult(Activity.RESULT_OK);
		assertTrue(FacebookGlu.IsLoggedIn());
		assertTrue(FacebookGlu.GetAccessToken().matches(ID));
		assertTrue(lastMessage().startsWith("OnLoginComplete, {\"id\":"));

		// Logout is expected to clear the token and the stored user, so GetUserInfo gives "".
		FacebookGlu.Logout();
		assertFalse(FacebookGlu.IsLoggedIn());
		assertEquals(null, Session.getActiveSession().getAccessToken());
		assertEquals("", FacebookGlu.GetUserInfo("id"));
	}

	@Test
	public void postAndRequestGoThroughTheGraphApiOrTheirDialog() {
		logIn(Activity.RESULT_OK);
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", "hi");
		FacebookGlu.Post(params, false);
		// The test expects the graph-path Post to leave the passed map empty, and the empty map is
		// then reused for the dialog.
		assertTrue(params.isEmpty());
		assertTrue(lastMessage().matches("OnPostComplete, \\{.*\"message\":\"hi\".*"));
		FacebookGlu.Post(params, true);
		// The dialog paths report a bare id rather than JSON.
		assertTrue(lastMessage().matches("OnPostComplete, " + ID + "\\)"));

		FacebookGlu.Request(true, params);
		assertTrue(lastMessage().matches("OnRequestComplete, " + ID + "\\)"));
		params.put("message", "join");
		FacebookGlu.Request(false, params);
		assertTrue(lastMessage().matches("OnRequestComplete, \\{.*\"message\":\"join\".*"));
	}

	@Test
	public void requestPermissionGrantsItOnlyWhenTheScreenSaysOk() {
		logIn(Activity.RESULT_OK);
		// A cancelled permission screen sends OnPermissionError and grants nothing. An accepted
		// one sends the permission list through the token-updated state.
		FacebookGlu.RequestPermission("publish_actions");
		screenResult(Activity.RESULT_CANCELED);
		assertFalse(FacebookGlu.HasPermission("publish_actions"));
		assertEquals("OnPermissionError, Log in attempt aborted.)", lastMessage());

		FacebookGlu.RequestPermission("publish_actions");
		screenResult(Activity.RESULT_OK);
		assertTrue(FacebookGlu.HasPermission("publish_actions"));
		assertEquals("OnPermissionComplete, [publish_actions])", lastMessage());
	}

	@Test
	public void fqlQueryAndGettersAnswer() {
		logIn(Activity.RESULT_OK);
		// The reply's JSON is expected to contain the query under q.
		FacebookGlu.FQLQuery("SELECT uid FROM user");
		assertTrue(lastMessage().matches("OnFQLQueryComplete, \\{.*\"q\":\"SELECT uid FROM user\".*"));

		assertEquals("4242", FacebookGlu.GetAppID());
		assertTrue(FacebookGlu.GetUserInfo("id").matches(ID));
		// birthday is absent from the fetched user, so optString yields an empty string.
		assertEquals("", FacebookGlu.GetUserInfo("birthday"));
	}

	@Test
	public void savedSessionIsRestoredByTheNextInit() throws Exception {
		logIn(Activity.RESULT_OK);
		String token = FacebookGlu.GetAccessToken();
		Bundle out = new Bundle();
		// Saving the session, forgetting everything and handing the bundle to SetBundleInstance
		// should make the next Init restore the same token.
		ASocial.onSaveInstanceState(out);

		forgetFacebook();
		ASocial.SetBundleInstance(out);
		FacebookGlu.Init("Social");
		assertEquals(token, FacebookGlu.GetAccessToken());
	}

	@Test
	public void loginResultOutlivesAPauseAndResumePublishesInstalls() {
		// Before Init, onResume publishes no install while PublishInstalls does; the last
		// assertion expects onResume to publish its id once Init has run.
		Settings.lastPublishedAppId = null;
		FacebookGlu.onResume("1");
		assertEquals(null, Settings.lastPublishedAppId);
		FacebookGlu.PublishInstalls("2");
		assertEquals("2", Settings.lastPublishedAppId);

		FacebookGlu.Init("Social");
		FacebookGlu.Login();
		// The screen's answer arrives between onPause and onResume, and login is still expected to
		// complete once the looper idles after resume.
		FacebookGlu.onPause();
		ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE, Activity.RESULT_OK, null);
		FacebookGlu.onResume("3");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastMessage().startsWith("OnLoginComplete"));
		assertEquals("3", Settings.lastPublishedAppId);
	}

	@Test
	public void callsBeforeInitOrLoginDoNothing() {
		// Login before Init, and permission, app id and FQL calls before any login, must not throw
		// or send any Unity message; GetAppID gives "" here.
		FacebookGlu.Login();
		assertFalse(FacebookGlu.IsLoggedIn());
		FacebookGlu.Init("Social");
		assertFalse(FacebookGlu.HasPermission("publish_actions"));
		assertEquals("", FacebookGlu.GetAppID());
		FacebookGlu.FQLQuery("SELECT uid FROM user");
		assertFalse(unity.toString().contains("UnitySendMessage"));
	}
}
