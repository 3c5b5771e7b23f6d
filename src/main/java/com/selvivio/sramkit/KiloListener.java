/*
 * Callback contract for Kilo events. Each method gets a SramDevice first, followed where present
 * by the new torque, revolutions, watts, or calibration state and value.
 */
package com.selvivio.sramkit;

public abstract class KiloListener {
    public abstract void onConfigUpdated(SramDevice d);

    public abstract void onTorqueUpdated(SramDevice d, float torque);

    public abstract void onRevolutionsUpdated(SramDevice d, int rev);

    public abstract void onWattsUpdated(SramDevice d, int watts);

    public abstract void onBatteryUpdated(SramDevice d);

    public abstract void onCalibration(SramDevice d, boolean state, int value);

}
