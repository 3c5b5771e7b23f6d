package com.selvivio.sramkit;

/**
 * Sent with every pressure reading in TyrewizListener.onPressureUpdated.
 */
public enum TwAlarm {
    /** No alarm */
    OFF,
    /** Low pressure */
    LOW,
    /** High pressure */
    HIGH
}
