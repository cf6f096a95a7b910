/*
 * Contract for one analytics backend, which Analytics starts alongside the others.
 */
package com.nordanix.plugins.astats;

public interface AnalyticsImpl {
    void startSession();
}
