/*
 * Starts the AdX tracking library with the first-launch flag and a log level chosen by the debug
 * flag.
 */
package com.nordanix.plugins.astats.adx;

import android.content.Context;

import com.AdX.tag.AdXConnect;
import com.nordanix.plugins.astats.util.EventBus;

public class AdXImpl implements AdX {
    private static final int LOG_LEVEL_DEBUG = 3;
    private static final int LOG_LEVEL_NONE = 0;
    private final Context mContext;
    private final EventBus mEventBus;
    private final boolean mIsFirstLaunch;
    private final boolean mIsDebug;

    public AdXImpl( final Context context, final EventBus eventBus, final boolean isFirstLaunch, final boolean isDebug ) {
        mContext = context;
        mEventBus = eventBus;
        mIsFirstLaunch = isFirstLaunch;
        mIsDebug = isDebug;
    }

    /**
     * The returned instance is not kept. isDebug true passes LOG_LEVEL_DEBUG, and false passes
     * LOG_LEVEL_NONE.
     */
    public void init() {
        AdXConnect.getAdXConnectInstance( mContext, mIsFirstLaunch, mIsDebug
                                                                    ? LOG_LEVEL_DEBUG
                                                                    : LOG_LEVEL_NONE );
    }
}
