package com.selvivio.sramkit;

/**
 * A timer the core starts through BleScanner.createTimer. The interval is in seconds; with repeat
 * it fires each interval until stop.
 */
public abstract class BleTimer {
    public abstract void start(float interval, boolean repeat, BleTimerListener listener);

    public abstract void stop();
}
