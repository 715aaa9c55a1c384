/*
 * Abstracts reading the current time, returned as a long, behind one method.
 */
package com.lormelin.client;

public interface AppClock {
    long now();
}
