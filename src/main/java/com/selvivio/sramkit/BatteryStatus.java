/*
 * Immutable pair of a raw status byte and a voltage float, exposed through getters and printed by
 * toString as BatteryStatus{status=…,voltage=…}.
 */
package com.selvivio.sramkit;

public final class BatteryStatus {
    final byte status;

    final float voltage;

    public BatteryStatus(
            byte status,
            float voltage) {
        this.status = status;
        this.voltage = voltage;
    }

    public byte getStatus() {
        return status;
    }

    public float getVoltage() {
        return voltage;
    }

    @Override
    public String toString() {
        return "BatteryStatus{" +
                "status=" + status +
                "," + "voltage=" + voltage +
                "}";
    }

}
