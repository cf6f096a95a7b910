/*
 * Sets the Nanigans event manager's debug mode, then hands it the app and user identifiers at
 * start-up.
 */
package com.nordanix.plugins.astats.nanigans;

import android.content.Context;

import com.nanigans.android.sdk.NanigansEventManager;

public class GluNanigans {
    public static void init( final Context context, final String nanigansAppId, final String facebookAppId,
                             final String facebookId, final boolean isDebugMode ) {
        NanigansEventManager manager = NanigansEventManager.getInstance();
        manager.setDebug( isDebugMode );
        // onApplicationCreate takes the Facebook app id before the Nanigans app id, the reverse of
        // this method's parameters.
        manager.onApplicationCreate( context, facebookAppId, nanigansAppId, facebookId );
    }
}
