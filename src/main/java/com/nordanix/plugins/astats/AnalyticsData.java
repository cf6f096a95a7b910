/*
 * Collects default app and device facts for analytics, keyed by the integer constants below, which
 * backends turn into string keys.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsData {
    public static final int PACKAGE_NAME = 1;
    public static final int APP_VERSION = 2;
    public static final int DEVICE_MODEL = 3;
    public static final int OS_VERSION = 4;
    /**
     * buildDefault never fills this key; callers add it to the map themselves.
     */
    public static final int ROOTED_DEVICE = 5;

    public static Map<Integer, String> buildDefault( final Context context ) {
        Map<Integer, String> data = new HashMap<Integer, String>();
        data.put( PACKAGE_NAME, context.getPackageName() );
        data.put( DEVICE_MODEL, Build.MODEL );
        data.put( OS_VERSION, Build.VERSION.RELEASE );

        // If the package manager cannot find the package, APP_VERSION becomes an empty string, so
        // all four default keys are always present.
        try {
            data.put( APP_VERSION, context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName );
        } catch( PackageManager.NameNotFoundException e ) {
            data.put( APP_VERSION, "" );
        }

        return data;
    }
}
