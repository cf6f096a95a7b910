/*
 * Wraps the support library's LocalBroadcastManager as a single process-wide EventBus.
 */
package com.nordanix.plugins.astats.util;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastManagerEventBus implements EventBus {
    private static LocalBroadcastManagerEventBus sInstance;
    private final LocalBroadcastManager mManager;

    private LocalBroadcastManagerEventBus( final Context context ) {
        mManager = LocalBroadcastManager.getInstance( context );
    }

    /**
     * Synchronized, so concurrent first calls build only one instance. Later calls ignore their
     * context and return the first instance.
     */
    public static synchronized LocalBroadcastManagerEventBus getInstance( final Context context ) {
        if( sInstance == null ) {
            sInstance = new LocalBroadcastManagerEventBus( context );
        }

        return sInstance;
    }
}
