package com.selvivio.sramkit;

/**
 * Rim type of used rim.
 */
public enum RimType {
    /**
     * Standard clincher rim
     */
    CLINCHER,
    /**
     * Tubeless ready clincher rim
     */
    TUBELESS,
    /**
     * Standard tubular rim
     */
    TUBULAR;
}
