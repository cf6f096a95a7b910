/*
 * Type for the AdX tracker; it declares no members.
 */
package com.nordanix.plugins.astats.adx;

public interface AdX {
}
