// Stand-in for the Nanigans SDK (not served here): records the ids and the debug mode it is given.
package com.nanigans.android.sdk;

import android.content.Context;

public class NanigansEventManager {
    private static final NanigansEventManager sInstance = new NanigansEventManager();
    public String facebookAppId;
    public String nanigansAppId;
    public String userId;
    public boolean debug;

    public static NanigansEventManager getInstance() {
        return sInstance;
    }

    public void setDebug( boolean debug ) {
        this.debug = debug;
    }

    public void onApplicationCreate( Context context, String facebookAppId, String nanigansAppId, String userId ) {
        this.facebookAppId = facebookAppId;
        this.nanigansAppId = nanigansAppId;
        this.userId = userId;
    }
}
