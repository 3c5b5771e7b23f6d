package com.selvivio.sramkit;

/**
 * Named by the AxsBridge bindings; nothing reads it.
 */
public final class ReactionConfig {
}
