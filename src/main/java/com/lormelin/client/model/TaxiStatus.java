/*
 * Taxi status codes held as the string constants "0" through "4"; the class cannot be
 * instantiated.
 */
package com.lormelin.client.model;

public final class TaxiStatus {

    public static final String AVAILABLE = "0";
    public static final String ORDER_RECEIVED = "1";
    public static final String WITH_CLIENT = "2";
    public static final String BUSY = "3";
    public static final String OUT_OF_SERVICE = "4";

    private TaxiStatus() {}
}
