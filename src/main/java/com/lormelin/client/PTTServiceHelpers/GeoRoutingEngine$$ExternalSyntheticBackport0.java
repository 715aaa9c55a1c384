package com.lormelin.client.PTTServiceHelpers;

public final class GeoRoutingEngine$$ExternalSyntheticBackport0 {
}
