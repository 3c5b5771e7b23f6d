/*
 * Callback contract for Tyrewiz events: a subclass implements all four methods and is registered
 * through Tyrewiz.addListener. Each callback names the reporting SramDevice first, then the new
 * values.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;

public abstract class TyrewizListener {
    public abstract void onConfigUpdated(SramDevice device,
                                         TwWheel wheel_type,
                                         int low_pressure,
                                         int high_pressure);

    public abstract void onCalibrationUpdated(SramDevice device,
                                              ArrayList<Float> calibration);

    public abstract void onReferencePressureUpdated(SramDevice device,
                                                    int pressure);

    /**
     * Delivers the reading together with a TwAlarm of OFF, LOW or HIGH.
     */
    public abstract void onPressureUpdated(SramDevice device,
                                           int pressure,
                                           TwAlarm alarm);
}
