/*
 * Starts a session on every analytics backend in the list, in list order.
 */
package com.nordanix.plugins.astats;

import com.nordanix.plugins.astats.util.EventBus;

import java.util.List;

public class Analytics {
    private final List<AnalyticsImpl> mImpls;
    private final EventBus mEventBus;

    public Analytics( final List<AnalyticsImpl> impls, final EventBus eventBus ) {
        mImpls = impls;
        mEventBus = eventBus;
    }

    /**
     * Backends start one after another, so an exception from one stops the ones after it.
     */
    public void startSession() {
        for( AnalyticsImpl impl : mImpls ) {
            impl.startSession();
        }
    }
}
