// Stand-in for the AdX SDK (not served here): records the launch it is told of.
package com.AdX.tag;

import android.content.Context;

public class AdXConnect {
    public static Boolean lastIsFirstLaunch;
    public static int lastLogLevel;

    public static AdXConnect getAdXConnectInstance( Context context, boolean isFirstLaunch, int logLevel ) {
        lastIsFirstLaunch = isFirstLaunch;
        lastLogLevel = logLevel;
        return new AdXConnect();
    }
}
