/*
 * Static bridge that forwards Android activity lifecycle callbacks and activity results to the
 * Facebook and Play Games helpers. Init sets the shared DEBUG flag, and onActivityResult routes
 * each result by its request code, so a new request code must be added to the switch or its result
 * is dropped.
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.File;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ASocial {
	public static final String SHAREDPREF_NAME = "asocial";

	private static final XLogger sLog = XLoggerFactory.getXLogger(ASocial.class);

	// Google Play Services activity request codes
	public static final int RC_SELECT_PLAYERS = 10000;
	/**
	 * Request codes that onActivityResult routes to PlayGameServicesGlu; they must stay distinct
	 * from each other and from the two Facebook codes below, since each is a case label in the
	 * same switch.
	 */
	public static final int RC_RESOLVE = 9001;
	public static final int RC_UNUSED = 9002;
	public static final int RC_CHOOSE_MATCH = 10001;
	public static final int RC_SHOW_INBOX = 10002;
	public static final int RC_SEND_GIFT_CODE = 10003;
	public static final int RC_SEND_REQUEST_CODE = 10004;

	// Facebook activity request codes
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 32665;
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 64206;

	public static boolean DEBUG = false;

	public static Bundle mSavedInstanceState = null;

	public static void Init(boolean debugMode) {
		// Debug is on when the caller asks for it or when a file named .gludebug exists at the
		// root of external storage; the file check runs on every call.
		ASocial.DEBUG = debugMode || new File(Environment.getExternalStorageDirectory().toString()+"/.gludebug").exists();

		sLog.info("ASocial Version: 4.0.17");
	}

	public static void SetBundleInstance(Bundle savedInstance) {
		mSavedInstanceState = savedInstance;
	}

	public static void onStart() {
		sLog.debug("ASocial.onStart()");

		PlayGameServicesGlu.onStart();
	}

	public static void onStop() {
		PlayGameServicesGlu.onStop();
	}

	public static void onResume() {
		PlayGameServicesGlu.onResume();
	}

	public static void onActivityResult(int requestCode, int responseCode,
			Intent intent) {

		// Request codes not listed in this switch fall through and are ignored without any log
		// entry.
		switch (requestCode) {
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
			FacebookGlu.onActivityResult(requestCode, responseCode, intent);
			break;

		case RC_SEND_GIFT_CODE:
		case RC_SEND_REQUEST_CODE:
		case RC_SHOW_INBOX:
		case RC_UNUSED:
		case RC_CHOOSE_MATCH:
		case RC_RESOLVE:
		case RC_SELECT_PLAYERS:
			PlayGameServicesGlu.onActivityResult(requestCode, responseCode, intent);
			break;
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		FacebookGlu.onSaveInstanceState(outState);
	}
}
