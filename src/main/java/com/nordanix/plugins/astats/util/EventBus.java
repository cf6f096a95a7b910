/*
 * Type for the event bus handed to the analytics classes; it declares no methods.
 */
package com.nordanix.plugins.astats.util;

public interface EventBus {
}
