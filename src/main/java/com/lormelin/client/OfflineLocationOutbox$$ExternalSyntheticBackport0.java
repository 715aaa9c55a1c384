package com.lormelin.client;

/**
 * Class with no fields or methods.
 */
public final class OfflineLocationOutbox$$ExternalSyntheticBackport0 {
}
