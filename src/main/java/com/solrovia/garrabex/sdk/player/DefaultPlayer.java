package com.solrovia.garrabex.sdk.player;

/**
 * A {@link SessionBase} that only uses the default implementation of all methods.
 */

public final class DefaultPlayer extends SessionBase {
}
