/*
 * Callback contract for KnowPressure updates whose arguments mirror its setters (config,
 * calibration list and reference pressure in mbar), plus pressure readings with a KpAlarm level.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;

public abstract class KnowPressureListener {
    public abstract void onPressureUpdated(SramDevice d, int mbar, KpAlarm alarm);

    public abstract void onConfigUpdated(SramDevice d, KpWheel w, int low, int high);

    public abstract void onCalibrationUpdated(SramDevice d, ArrayList<Float> calibration);

    public abstract void onReferencePressureUpdated(SramDevice d, int mbar);

}
