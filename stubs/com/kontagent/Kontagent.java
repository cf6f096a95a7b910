// Stand-in for the Kontagent analytics SDK (not served here): records the session it is asked to start.
package com.kontagent;

import android.content.Context;

import java.util.Map;

public class Kontagent {
    public static final String TEST_MODE = "test";
    public static final String PRODUCTION_MODE = "production";
    public static String lastApiKey;
    public static String lastMode;
    public static Map<String, String> lastParams;

    public static void startSession( String apiKey, Context context, String mode, Map<String, String> params ) {
        lastApiKey = apiKey;
        lastMode = mode;
        lastParams = params;
    }
}
