package com.selvivio.sramkit;

/**
 * Pressure alarm with two levels
 */
public enum KpAlarm {
    /**
     * No alarm
     */
    OFF,
    /**
     * Pressure below low pressure limit
     */
    LOW,
    /**
     * Pressure above high pressure limit
     */
    HIGH;
}
