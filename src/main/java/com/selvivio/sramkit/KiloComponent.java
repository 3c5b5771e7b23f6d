package com.selvivio.sramkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The SDK core's power meter component (model 7), in Java. Its Kilo works on the meter's config
 * block, QPM_CONFIG_UUID in QPM_UUID, 20 bytes, little-endian:
 * <pre>
 * 0      flags: bit 0 auto zero, bit 1 pedal balance, bit 2 SRM mode
 * 1      cadence direction      2  torque direction      3  mode
 * 4      hysteresis compensation                         5  no-accelerometer fallback
 * 6-7    cadence (uint16)
 * 8-11   current slope (float32)      12-15  factory slope (float32)
 * 16-17  current offset (sint16, 1/32 Nm)   18-19  factory offset (sint16, 1/32 Nm)
 * </pre>
 * Until the block is read, it is all zeros.
 */
public class KiloComponent extends SramComponent {
    static final int CONFIG_SIZE = 20;
    /** Cycling Power Control Point: Start Offset Compensation, its response code, and success. */
    static final byte OFFSET_COMPENSATION = 0x0C;
    static final byte RESPONSE = 0x20;
    static final byte SUCCESS = 0x01;

    private final SramDeviceCore device;
    final Core kilo = new Core();
    private final ArrayList<KiloListener> listeners = new ArrayList<>();
    private ByteBuffer config = SramDeviceCore.littleEndian(new byte[0], CONFIG_SIZE);
    private BatteryStatus battery = new BatteryStatus((byte) 0, 0);
    private int lastCrankRevolutions = -1;
    private int lastCrankEventTime;

    KiloComponent(SramDeviceCore device) {
        this.device = device;
    }

    private BleDevice ble() {
        return device.getBleDevice();
    }

    private ArrayList<KiloListener> listeners() {
        return new ArrayList<>(listeners);
    }

    /** Subscribes to the notifications and indications the Kilo reports. */
    @Override
    public void onConnect() {
        lastCrankRevolutions = -1;
        ble().characteristicNotify(Kilo.CYCLING_POWER_UUID, Kilo.CYCLING_POWER_MEASUREMENT_UUID, true);
        ble().characteristicNotify(Kilo.CYCLING_POWER_UUID, Kilo.CYCLING_POWER_VECTOR_UUID, true);
        ble().characteristicNotify(Kilo.CYCLING_POWER_UUID, Kilo.CYCLING_POWER_CALIBRATE_UUID, true);
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onCharacteristicRead(String service, String characteristic, byte[] data, boolean error) {
        if (error) {
            device.log("read failed: " + characteristic);
            return;
        }
        ByteBuffer value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        switch (characteristic) {
            case Kilo.QPM_CONFIG_UUID:
                config = SramDeviceCore.littleEndian(data, CONFIG_SIZE);
                for (KiloListener l : listeners()) l.onConfigUpdated(device);
                break;
            case Kilo.BATTERY_LEVEL_UUID:
                battery = new BatteryStatus((byte) 0, data.length > 0 ? data[0] & 0xff : 0);
                for (KiloListener l : listeners()) l.onBatteryUpdated(device);
                break;
            case Kilo.CYCLING_POWER_MEASUREMENT_UUID:
                onMeasurement(value);
                break;
            case Kilo.CYCLING_POWER_VECTOR_UUID:
                onVector(value);
                break;
            case Kilo.CYCLING_POWER_CALIBRATE_UUID:
                if (data.length >= 3 && data[0] == RESPONSE && data[1] == OFFSET_COMPENSATION) {
                    boolean success = data[2] == SUCCESS;
                    int offset = success && data.length >= 5 ? value.getShort(3) : 0;
                    for (KiloListener l : listeners()) l.onCalibration(device, success, offset);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cycling Power Measurement: flags (uint16), instantaneous power (sint16, W), then the fields
     * the flags announce: pedal power balance (bit 0, 1 byte), accumulated torque (bit 2, 2 bytes),
     * wheel revolution data (bit 4, 6 bytes), crank revolution data (bit 5: cumulative crank
     * revolutions uint16, last crank event time uint16 in 1/1024 s).
     */
    private void onMeasurement(ByteBuffer value) {
        int flags = value.getShort(0) & 0xffff;
        int watts = value.getShort(2);
        for (KiloListener l : listeners()) l.onWattsUpdated(device, watts);
        int at = 4 + ((flags & 1) != 0 ? 1 : 0) + ((flags & 4) != 0 ? 2 : 0) + ((flags & 16) != 0 ? 6 : 0);
        if ((flags & 32) == 0 || value.limit() < at + 4) return;
        int revolutions = value.getShort(at) & 0xffff;
        int time = value.getShort(at + 2) & 0xffff;
        int previous = lastCrankRevolutions;
        int elapsed = (time - lastCrankEventTime) & 0xffff;
        lastCrankRevolutions = revolutions;
        lastCrankEventTime = time;
        if (previous < 0) return;
        int rpm = elapsed == 0 ? 0 : ((revolutions - previous) & 0xffff) * 60 * 1024 / elapsed;
        for (KiloListener l : listeners()) l.onRevolutionsUpdated(device, rpm);
    }

    /**
     * Cycling Power Vector: flags (uint8), then crank revolution data (bit 0, 4 bytes), first
     * crank measurement angle (bit 1, 2 bytes), force magnitudes (bit 2) or torque magnitudes
     * (bit 3) as sint16 in 1/32 Nm to the end. The torque reported is their mean, in Nm.
     */
    private void onVector(ByteBuffer value) {
        int flags = value.get(0);
        int at = 1 + ((flags & 1) != 0 ? 4 : 0) + ((flags & 2) != 0 ? 2 : 0);
        int count = (value.limit() - at) / 2;
        if ((flags & 8) == 0 || count == 0) return;
        int sum = 0;
        for (int i = 0; i < count; i++) sum += value.getShort(at + 2 * i);
        float nm = sum / 32f / count;
        for (KiloListener l : listeners()) l.onTorqueUpdated(device, nm);
    }

    /** A saved config block is read back once the meter acknowledges the write. */
    @Override
    public void onCharacteristicWrite(String service, String characteristic, boolean error) {
        if (characteristic.equals(Kilo.QPM_CONFIG_UUID)) {
            if (error) device.log("config write failed");
            ble().characteristicRead(Kilo.QPM_UUID, Kilo.QPM_CONFIG_UUID);
        }
    }

    @Override
    public SramDevice getDevice() {
        return device;
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public int getSerialNumber() {
        return device.getSerialNumber();
    }

    @Override
    public short getModelId() {
        return device.getModelId();
    }

    @Override
    public SramVersions getVersions() {
        return device.getVersions();
    }

    /** The battery level in percent, carried in the voltage field. */
    @Override
    public BatteryStatus getBattery() {
        return battery;
    }

    @Override
    public String getDeviceKey() {
        return device.getDeviceKey();
    }

    @Override
    public String getAppVersion() {
        return device.getAppVersion();
    }

    private boolean flag(int bit) {
        return (config.get(0) & bit) != 0;
    }

    private void setFlag(int bit, boolean on) {
        config.put(0, (byte) (on ? config.get(0) | bit : config.get(0) & ~bit));
    }

    /** The Kilo of this component: the config block's fields, calibration, refresh and save. */
    final class Core extends Kilo {
        @Override
        public SramDevice getDevice() {
            return device;
        }

        @Override
        public SramComponent getSuper() {
            return KiloComponent.this;
        }

        @Override
        public String getModelString() {
            return device.modelNumber;
        }

        @Override
        public boolean getAutoZero() {
            return flag(1);
        }

        @Override
        public void setAutoZero(boolean autoZero) {
            setFlag(1, autoZero);
        }

        @Override
        public int getDirection() {
            return config.get(1);
        }

        @Override
        public void setDirection(int direction) {
            config.put(1, (byte) direction);
        }

        @Override
        public int getTorqueDirection() {
            return config.get(2);
        }

        @Override
        public void setTorqueDirection(int direction) {
            config.put(2, (byte) direction);
        }

        @Override
        public boolean getPedalBalance() {
            return flag(2);
        }

        @Override
        public void setPedalBalance(boolean pedalBalance) {
            setFlag(2, pedalBalance);
        }

        @Override
        public int getCadence() {
            return config.getShort(6) & 0xffff;
        }

        @Override
        public void setCadence(int cadence) {
            config.putShort(6, (short) cadence);
        }

        @Override
        public int getMode() {
            return config.get(3);
        }

        @Override
        public void setMode(int mode) {
            config.put(3, (byte) mode);
        }

        @Override
        public int getHystComp() {
            return config.get(4);
        }

        @Override
        public void setHystComp(int hystComp) {
            config.put(4, (byte) hystComp);
        }

        @Override
        public int getNoAccelFallback() {
            return config.get(5);
        }

        @Override
        public void setNoAccelFallback(int noAccelFallback) {
            config.put(5, (byte) noAccelFallback);
        }

        @Override
        public boolean getSrmMode() {
            return flag(4);
        }

        @Override
        public void setSrmMode(boolean srmMode) {
            setFlag(4, srmMode);
        }

        @Override
        public float getSlope(boolean isFactory) {
            return config.getFloat(isFactory ? 12 : 8);
        }

        @Override
        public void setSlope(boolean isFactory, float slope) {
            config.putFloat(isFactory ? 12 : 8, slope);
        }

        @Override
        public int getOffset(boolean isFactory) {
            return config.getShort(isFactory ? 18 : 16);
        }

        @Override
        public void setOffset(boolean isFactory, int offset) {
            config.putShort(isFactory ? 18 : 16, (short) offset);
        }

        @Override
        public byte[] getMemory() {
            return config.array().clone();
        }

        @Override
        public void addListener(KiloListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        @Override
        public void removeListener(KiloListener listener) {
            listeners.remove(listener);
        }

        /** Reads the config block and the battery level; each answer reaches the listeners. */
        @Override
        public void refresh(boolean currentFirst) {
            ble().characteristicRead(QPM_UUID, QPM_CONFIG_UUID);
            ble().characteristicRead(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID);
        }

        /** Asks the meter for a zero offset; its indicated answer reaches onCalibration. */
        @Override
        public void calibrate() {
            ble().characteristicWrite(CYCLING_POWER_UUID, CYCLING_POWER_CALIBRATE_UUID, new byte[] {OFFSET_COMPENSATION});
        }

        @Override
        public void save() {
            ble().characteristicWrite(QPM_UUID, QPM_CONFIG_UUID, getMemory());
        }
    }
}
