package com.selvivio.sramkit;

/**
 * Wheel position passed to setConfig and reported by getWheel and onConfigUpdated.
 */
public enum TwWheel {
    /** Unknown */
    UNKNOWN,
    /** Front wheel */
    FRONT,
    /** Rear wheel */
    REAR
}
