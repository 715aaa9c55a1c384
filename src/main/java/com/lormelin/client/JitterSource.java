/*
 * Declares one call that returns a long between two inclusive bounds.
 */
package com.lormelin.client;

public interface JitterSource {
    long nextLongInclusive(long minInclusive, long maxInclusive);
}
