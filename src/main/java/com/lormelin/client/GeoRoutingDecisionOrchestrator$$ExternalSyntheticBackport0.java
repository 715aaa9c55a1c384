package com.lormelin.client;

/**
 * This class has no members.
 */
public final /* synthetic */ class GeoRoutingDecisionOrchestrator$$ExternalSyntheticBackport0 {
}
