/*
 * Supplies AppClock time from the system wall clock through one shared instance.
 */
package com.lormelin.client;

public final class SystemAppClock implements AppClock {

    public static final SystemAppClock INSTANCE = new SystemAppClock();

    private SystemAppClock() {
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
