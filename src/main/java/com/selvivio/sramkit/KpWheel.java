package com.selvivio.sramkit;

/**
 * Wheel position of KnowPressure
 */
public enum KpWheel {
    /**
     * Unknown wheel/device not Knowpressure
     */
    UNKNOWN,
    /**
     * Front wheel
     */
    FRONT,
    /**
     * Rear wheel
     */
    REAR;
}
