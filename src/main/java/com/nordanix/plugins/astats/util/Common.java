/*
 * Wraps Guava: require throws IllegalArgumentException with message when condition is false, and
 * emptyToNull turns "" into null and returns other strings unchanged.
 */
package com.nordanix.plugins.astats.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class Common {
    public static void require( final boolean condition, final String message ) {
        Preconditions.checkArgument( condition, message );
    }

    public static String emptyToNull( final String s ) {
        return Strings.emptyToNull( s );
    }
}
