package com.selvivio.sramkit;

/**
 * Bike provides information about the bike and its rider.
 */
public final class Bike {
    /**
     * The rider weight expressed as a fraction of a kilogram. Note: to convert
     * pounds to kilograms, divide the number of pounds by 2.20462 to get
     * kilograms.
     */
    final float weight;

    /**
     * The tire diameter expressed as a fraction of a millimeter.
     */
    final float tireDiameter;

    /**
     * The tire width expressed as a fraction of a millimeter.
     */
    final float tireWidth;

    /**
     * The rim profile; see the RimType enum.
     */
    final RimType rimType;

    /**
     * The rim width expressed as a fraction of a millimeter.
     */
    final float rimWidth;

    /**
     * The MTB suspension type; see the MtbType enum.
     */
    final MtbType mtbType;

    /**
     * The stopping grip preference.
     */
    final float grip;

    /**
     * The amount of casing material in the tire.
     */
    final float casing;

    /**
     * The share of the rider's weight which is distributed to the front
     * tire.
     */
    final float weightDistribution;

    /**
     * Whether the tires are wet.
     */
    final boolean wet;

    /**
     * Values are stored exactly as given, with no range checks or unit conversion. weight is in
     * kilograms, so a rider of 176 lb is passed as 176 / 2.20462 ≈ 79.83. The diameter and widths
     * are in millimetres. The grip, casing and weightDistribution values are passed through
     * unchanged for whatever consumes them.
     */
    public Bike(
            float weight,
            float tireDiameter,
            float tireWidth,
            RimType rimType,
            float rimWidth,
            MtbType mtbType,
            float grip,
            float casing,
            float weightDistribution,
            boolean wet) {
        this.weight = weight;
        this.tireDiameter = tireDiameter;
        this.tireWidth = tireWidth;
        this.rimType = rimType;
        this.rimWidth = rimWidth;
        this.mtbType = mtbType;
        this.grip = grip;
        this.casing = casing;
        this.weightDistribution = weightDistribution;
        this.wet = wet;
    }

    public float getWeight() {
        return weight;
    }

    public float getTireDiameter() {
        return tireDiameter;
    }

    public float getTireWidth() {
        return tireWidth;
    }

    public RimType getRimType() {
        return rimType;
    }

    public float getRimWidth() {
        return rimWidth;
    }

    public MtbType getMtbType() {
        return mtbType;
    }

    public float getGrip() {
        return grip;
    }

    public float getCasing() {
        return casing;
    }

    public float getWeightDistribution() {
        return weightDistribution;
    }

    /**
     * The getter is named getWet rather than isWet, following the same get-prefix pattern as every
     * other accessor.
     */
    public boolean getWet() {
        return wet;
    }

    /**
     * This lists every field in declaration order, so adding a field means adding it here as well.
     */
    @Override
    public String toString() {
        return "Bike{" +
                "weight=" + weight +
                "," + "tireDiameter=" + tireDiameter +
                "," + "tireWidth=" + tireWidth +
                "," + "rimType=" + rimType +
                "," + "rimWidth=" + rimWidth +
                "," + "mtbType=" + mtbType +
                "," + "grip=" + grip +
                "," + "casing=" + casing +
                "," + "weightDistribution=" + weightDistribution +
                "," + "wet=" + wet +
                "}";
    }

}
