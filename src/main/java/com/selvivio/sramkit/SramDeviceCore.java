package com.selvivio.sramkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK core's device, in Java: one SRAM device behind one BleDevice.
 *
 * When the link is up it reads the SRAM service (the current characteristics, or the OLD_ ones
 * where a device lacks them) and the Device Information model number, creates its component,
 * and then calls its listeners' onConnect. A device that serves no SRAM service is a bootloader
 * in DFU mode. A link that drops while the device waits for a restart (into DFU mode, between
 * DFU packages, or back into the application) is connected again; any other drop, and
 * disconnect(), call the listeners' onDisconnect.
 *
 * SRAM service characteristics, all little-endian: SERIAL_NUMBER uint32; MODEL_ID uint16;
 * BOOTLOADER uint32, a packed version (see semanticVersion); APP_VER uint32, the
 * application's version number.
 */
public class SramDeviceCore extends SramDevice {
    /** Written to Kilo.DFU_CONTROL_POINT_UUID: op code 0x01 (start DFU), image type 0x04 (application). */
    static final byte[] ENTER_DFU = {0x01, 0x04};

    enum Restart { NONE, INTO_DFU, NEXT_PACKAGE, INTO_APP }

    private final BleDevice ble;
    private final ArrayList<SramDeviceListener> listeners = new ArrayList<>();
    private final SramServiceData advertised;
    private int serialNumber;
    private short modelId;
    private int app;
    private int bootloader;
    String modelNumber = "";
    private boolean dfuMode;
    private boolean linked;
    private int pendingReads;
    private Restart restart = Restart.NONE;
    private SramDfuController dfu;
    private KiloComponent component;

    public SramDeviceCore(BleDevice ble) {
        this.ble = ble;
        this.advertised = parseServiceData(ble);
        this.serialNumber = advertised.getSerialNumber();
        this.modelId = advertised.getModelId();
        this.app = advertised.getAppRevision();
        this.dfuMode = advertised.getDfuModeActive();
    }

    /**
     * Parses the 0xFE51 service data of an advertisement, little-endian: byte 0 flags (bit 0 has
     * response, bit 1 DFU mode active, bit 2 bridge device); bytes 1-2 model id (uint16); bytes
     * 3-6 serial number (uint32); bytes 7-8 model code (uint16); bytes 9-12 application revision
     * (uint32). Fields past the end of shorter data read as 0.
     */
    static SramServiceData parseServiceData(BleDevice device) {
        ByteBuffer data = littleEndian(device.getAdvData(SRAM_UUID), 13);
        int flags = data.get(0);
        return new SramServiceData((flags & 1) != 0, data.getInt(3), data.getShort(1), data.getShort(7),
                (flags & 2) != 0, data.getInt(9), (flags & 4) != 0);
    }

    /**
     * The text of a hardware revision: only the low 16 bits count; the high byte is a letter from
     * A (0) on, the low byte a number. For example, 0x0102 gives "B2".
     */
    static String revisionText(int rev) {
        return String.format("%c%d", 'A' + ((rev >> 8) & 0xff), rev & 0xff);
    }

    /**
     * A packed version as "major.minor.patch": byte 0 patch, byte 1 minor, byte 2 major (as a
     * little-endian uint32). For example, 0x010203 gives "1.2.3".
     */
    static String semanticVersion(int version) {
        return String.format("%d.%d.%d", (version >> 16) & 0xff, (version >> 8) & 0xff, version & 0xff);
    }

    /** The data as little-endian fields of a block of that size: cut, or padded with zeros. */
    static ByteBuffer littleEndian(byte[] data, int size) {
        return ByteBuffer.wrap(Arrays.copyOf(data, size)).order(ByteOrder.LITTLE_ENDIAN);
    }

    static int uint(byte[] data) {
        return littleEndian(data, 4).getInt(0);
    }

    @Override
    public void addListener(SramDeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(SramDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void connect() {
        linked = true;
        ble.setListener(bleListener);
        ble.connect();
    }

    @Override
    public void disconnect() {
        restart = Restart.NONE;
        ble.disconnect();
        onLinkDown();
    }

    private void onLinkDown() {
        boolean wasLinked = linked;
        linked = false;
        if (component != null) component.onDisconnect();
        if (wasLinked) {
            for (SramDeviceListener l : new ArrayList<>(listeners)) l.onDisconnect(this);
        }
    }

    /** Waits for the device to restart: the next drop connects again, as does a link already down. */
    private void expectRestart(Restart next) {
        restart = next;
        if (!ble.getConnected()) ble.connect();
    }

    @Override
    public void enterDfu() {
        expectRestart(Restart.INTO_DFU);
        ble.characteristicWrite(Kilo.DFU_UUID, Kilo.DFU_CONTROL_POINT_UUID, ENTER_DFU);
    }

    @Override
    public SramDfuController startDfu(FwFile file, SramDfuListener listener) {
        dfu = ble.getScanner().createDfuController();
        dfu.start(this, file, listener);
        return dfu;
    }

    @Override
    public void continueDfu() {
        expectRestart(Restart.NEXT_PACKAGE);
    }

    @Override
    public void finishDfu() {
        dfu = null;
        expectRestart(Restart.INTO_APP);
    }

    @Override
    public void abortDfu() {
        dfu = null;
        restart = Restart.NONE;
    }

    private void onLinkUp() {
        ArrayList<String> services = ble.getServices();
        dfuMode = !services.contains(SRAM_UUID);
        if (dfuMode) {
            Restart was = restart;
            restart = Restart.NONE;
            if (was == Restart.NEXT_PACKAGE && dfu != null) {
                dfu.onConnect(ble);
            } else {
                ready();
            }
            return;
        }
        pendingReads = 0;
        read(SRAM_UUID, SERIAL_NUMBER_UUID, OLD_SERIAL_NUMBER_UUID);
        read(SRAM_UUID, MODEL_ID_UUID, OLD_MODEL_ID_UUID);
        read(SRAM_UUID, BOOTLOADER_UUID, OLD_BOOTLOADER_UUID);
        read(SRAM_UUID, APP_VER_UUID, OLD_APP_VER_UUID);
        read(DEVICE_INFORMATION_UUID, MODEL_NUMBER_UUID, null);
        if (pendingReads == 0) ready();
    }

    private void read(String service, String characteristic, String old) {
        if (ble.characteristicRead(service, characteristic) || (old != null && ble.characteristicRead(service, old))) {
            pendingReads++;
        }
    }

    private void onInfoRead(String uuid, byte[] data) {
        switch (uuid.substring(4, 8)) {
            case "fe54": serialNumber = uint(data); break;
            case "fe56": modelId = (short) uint(data); break;
            case "fe57": bootloader = uint(data); break;
            case "fe58": app = uint(data); break;
            default: modelNumber = new String(data, StandardCharsets.UTF_8);
        }
        if (--pendingReads == 0) {
            if (component == null && modelId == ModelIds.DZERO) component = new KiloComponent(this);
            if (component != null) component.onConnect();
            ready();
        }
    }

    private void ready() {
        restart = Restart.NONE;
        for (SramDeviceListener l : new ArrayList<>(listeners)) l.onConnect(this);
    }

    private boolean isInfo(String service, String uuid) {
        return pendingReads > 0 && (service.equals(SRAM_UUID) || uuid.equals(MODEL_NUMBER_UUID));
    }

    private final BleDeviceListener bleListener = new BleDeviceListener() {
        @Override
        public void onConnect(BleDevice device) {
            onLinkUp();
        }

        @Override
        public void onDisconnect(BleDevice device) {
            if (restart != Restart.NONE) {
                if (component != null) component.onDisconnect();
                ble.connect();
            } else {
                onLinkDown();
            }
        }

        @Override
        public void onAdvertisementDataUpdated(BleDevice device) {
        }

        @Override
        public void onNameChanged(BleDevice device) {
        }

        @Override
        public void onCharacteristicRead(BleDevice device, String service, String uuid, byte[] data, boolean error) {
            if (isInfo(service, uuid)) {
                onInfoRead(uuid, error ? new byte[0] : data);
            } else if (component != null) {
                component.onCharacteristicRead(service, uuid, data, error);
            }
        }

        @Override
        public void onCharacteristicWrite(BleDevice device, String service, String uuid, boolean error) {
            if (component != null) component.onCharacteristicWrite(service, uuid, error);
        }
    };

    @Override
    public boolean equals(BleDevice other) {
        return ble == other;
    }

    @Override
    public void log(String message) {
        ble.getScanner().getLogger().info("SramDevice(" + getName() + "):" + message);
    }

    @Override
    public BleDevice getBleDevice() {
        return ble;
    }

    /** The advertised data, with the serial, model, revision and DFU mode as the device is now. */
    @Override
    public SramServiceData getSramData() {
        return new SramServiceData(advertised.getHasResponse(), serialNumber, modelId,
                advertised.getDalnelinModelCode(), dfuMode, app, advertised.getBridgeDevice());
    }

    @Override
    public String getName() {
        return ble.getName();
    }

    @Override
    public int getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getSerial() {
        return Integer.toString(serialNumber);
    }

    @Override
    public short getModelId() {
        return modelId;
    }

    @Override
    public SramVersions getVersions() {
        return new SramVersions(0, app, bootloader, 0, 0, serialNumber & 0xffff);
    }

    @Override
    public BatteryStatus getBattery() {
        return component != null ? component.getBattery() : null;
    }

    @Override
    public String getDeviceKey() {
        throw new UnsupportedOperationException("getDeviceKey");
    }

    @Override
    public ArrayList<SramComponent> getComponents() {
        ArrayList<SramComponent> components = new ArrayList<>();
        if (component != null) components.add(component);
        return components;
    }

    @Override
    public String getAppVersion() {
        return Integer.toString(app);
    }

    @Override
    public String getGroupName() {
        throw new UnsupportedOperationException("getGroupName");
    }

    @Override
    public void setTimeout(int timeout) {
        ble.setTimeout(timeout);
    }

    @Override
    public void setName(String name) {
        ble.characteristicWrite(BLE_UUID, NAME_UUID, name.getBytes(StandardCharsets.UTF_8));
    }
}
