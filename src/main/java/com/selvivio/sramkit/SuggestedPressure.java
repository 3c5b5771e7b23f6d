/*
 * Immutable holder for two pressure ranges, front and rear, as returned by
 * Tyrewiz.suggestedPressure. All four fields are final and set only in the constructor, and the
 * getters and toString only read them.
 */
package com.selvivio.sramkit;

public final class SuggestedPressure {
    
    final int frontLow;
    
    final int frontHigh;
    
    final int rearLow;
    
    final int rearHigh;

    public SuggestedPressure(
            int frontLow,
            int frontHigh,
            int rearLow,
            int rearHigh) {
        // No ordering between low and high is checked; values are stored exactly as given.
        this.frontLow = frontLow;
        this.frontHigh = frontHigh;
        this.rearLow = rearLow;
        this.rearHigh = rearHigh;
    }

    public int getFrontLow() {
        return frontLow;
    }

    public int getFrontHigh() {
        return frontHigh;
    }

    public int getRearLow() {
        return rearLow;
    }

    public int getRearHigh() {
        return rearHigh;
    }

    @Override
    public String toString() {
        return "SuggestedPressure{" +
                "frontLow=" + frontLow +
                "," + "frontHigh=" + frontHigh +
                "," + "rearLow=" + rearLow +
                "," + "rearHigh=" + rearHigh +
        "}";
    }

}
