package com.selvivio.sramkit;

/**
 * Ride type.
 */
public enum RideType {
    /**
     * No ride type
     */
    BASIC,
    /**
     * Road
     */
    ROAD,
    /**
     * CX
     */
    CX,
    /**
     * Gravel
     */
    GRAVEL,
    /**
     * MTB
     */
    MTB,
    /**
     * Fatbike
     */
    FAT;
}
