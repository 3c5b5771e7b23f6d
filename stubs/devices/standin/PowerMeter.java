// Stand-in for the power meter: a simulated Bluetooth LE peripheral on Robolectric's Bluetooth
// shadows. It advertises its 0xFE51 service data into running scans, accepts connections, answers
// reads and writes and sends notifications, as a real meter's link does: later, on the main
// looper. It keeps written config blocks, answers Start Offset Compensation (failing while it is
// pedalled), sends measurements while a run pedals it, can drop the link, and restarts into DFU
// mode when told to. The wire formats are the ones the SDK's parsers define in their javadoc.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.selvivio.sramkit.Kilo;
import com.selvivio.sramkit.SramDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PowerMeter {
    static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    public final BluetoothDevice device;
    public final String name;
    public final int serialNumber;
    public final short modelId;
    public int appVersion = 120;
    public int bootloaderVersion = 0x010000;
    public boolean dfuMode;
    /** The zero offset that Start Offset Compensation measures, in 1/32 Nm. */
    public int measuredOffset = 96;
    public boolean pedalled;
    /** How many times it was connected to. */
    public int connections;

    private final boolean oldCharacteristics;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> appServices = new ArrayList<>();
    private final List<BluetoothGattService> dfuServices = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();
    private final BluetoothGattCharacteristic config;
    private final BluetoothGattCharacteristic battery;
    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattCharacteristic vector;
    private final BluetoothGattCharacteristic controlPoint;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int crankRevolutions;
    private int crankEventTime;

    /**
     * A meter named "Meter ID" (no name when id is 0) whose serial number carries the ID in its
     * high 16 bits and the hardware revision in its low 16 bits.
     */
    public PowerMeter(String address, int id, int revision, int modelId, boolean oldCharacteristics) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = id == 0 ? null : "Meter " + id;
        this.serialNumber = (id << 16) | revision;
        this.modelId = (short) modelId;
        this.oldCharacteristics = oldCharacteristics;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        BluetoothGattService gap = service(SramDevice.BLE_UUID, appServices, dfuServices);
        characteristic(gap, SramDevice.NAME_UUID, READ, text(name == null ? "" : name));
        BluetoothGattService info = service(SramDevice.DEVICE_INFORMATION_UUID, appServices);
        characteristic(info, SramDevice.MODEL_NUMBER_UUID, READ, text("PM-" + modelId));
        BluetoothGattService sram = service(SramDevice.SRAM_UUID, appServices);
        characteristic(sram, oldCharacteristics ? SramDevice.OLD_SERIAL_NUMBER_UUID : SramDevice.SERIAL_NUMBER_UUID, READ, le(4, serialNumber));
        characteristic(sram, oldCharacteristics ? SramDevice.OLD_MODEL_ID_UUID : SramDevice.MODEL_ID_UUID, READ, le(2, modelId));
        characteristic(sram, oldCharacteristics ? SramDevice.OLD_BOOTLOADER_UUID : SramDevice.BOOTLOADER_UUID, READ, le(4, bootloaderVersion));
        characteristic(sram, oldCharacteristics ? SramDevice.OLD_APP_VER_UUID : SramDevice.APP_VER_UUID, READ, le(4, appVersion));
        BluetoothGattService qpm = service(Kilo.QPM_UUID, appServices);
        config = characteristic(qpm, Kilo.QPM_CONFIG_UUID, READ | WRITE, factoryConfig());
        characteristic(qpm, Kilo.QPM_CONTROL_UUID, READ | WRITE, new byte[1]);
        // The standard Cycling Power service also carries the mandatory Cycling Power Feature and
        // Sensor Location characteristics. This one has only measurement, vector and control
        // point, so code looking for those two finds nothing here.
        BluetoothGattService power = service(Kilo.CYCLING_POWER_UUID, appServices);
        measurement = characteristic(power, Kilo.CYCLING_POWER_MEASUREMENT_UUID, NOTIFY, new byte[4]);
        vector = characteristic(power, Kilo.CYCLING_POWER_VECTOR_UUID, NOTIFY, new byte[1]);
        controlPoint = characteristic(power, Kilo.CYCLING_POWER_CALIBRATE_UUID, WRITE | INDICATE, new byte[1]);
        BluetoothGattService batteryService = service(Kilo.BATTERY_SERVICE_UUID, appServices);
        battery = characteristic(batteryService, Kilo.BATTERY_LEVEL_UUID, READ, new byte[] {87});
        BluetoothGattService dfu = service(Kilo.DFU_UUID, appServices, dfuServices);
        characteristic(dfu, Kilo.DFU_CONTROL_POINT_UUID, WRITE, new byte[1]);
    }

    /** A model 7 meter with the current SRAM characteristics. */
    public static PowerMeter create(String address, int id) {
        return new PowerMeter(address, id, 0x0102, 7, false);
    }

    /** Auto zero on, directions 0 (torque) and 1 (cadence), slopes 20.0, offsets 0. */
    static byte[] factoryConfig() {
        ByteBuffer block = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        block.put(0, (byte) 1).put(1, (byte) 1).putFloat(8, 20f).putFloat(12, 20f);
        return block.array();
    }

    public byte[] storedConfig() {
        return config.getValue().clone();
    }

    public void setBattery(int percent) {
        battery.setValue(new byte[] {(byte) percent});
    }

    /** Sends one advertisement to each running scan. */
    public void advertise() {
        ByteBuffer data = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        data.put((byte) (1 | (dfuMode ? 2 : 0))).putShort(modelId).putInt(serialNumber).putShort((short) 0).putInt(appVersion);
        // A meter with the OLD_ characteristics advertises no model code or revision.
        int length = oldCharacteristics ? 7 : 13;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x51, (byte) 0xfe}, 0, 7);
        record.write(length + 3);
        record.write(new byte[] {0x16, 0x51, (byte) 0xfe}, 0, 3);
        record.write(data.array(), 0, length);
        if (name != null) {
            byte[] text = text(name);
            record.write(text.length + 1);
            record.write(0x09);
            record.write(text, 0, text.length);
        }
        // Android delivers scan results later on the main thread with a measured RSSI. This stub
        // calls each running scan callback at once, on the caller's thread, always with RSSI -60.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, System.nanoTime());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** One crank revolution at this power, torque and cadence: a measurement and a vector notification. */
    public void pedal(int watts, float torqueNm, int cadence) {
        pedalled = true;
        crankRevolutions++;
        crankEventTime += 60 * 1024 / cadence;
        ByteBuffer m = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        m.putShort((short) 0x20).putShort((short) watts).putShort((short) crankRevolutions).putShort((short) crankEventTime);
        notify(measurement, m.array());
        ByteBuffer v = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        v.put((byte) 0x08).putShort((short) Math.round(torqueNm * 32));
        notify(vector, v.array());
    }

    /** The phone's Bluetooth stack refuses the app's writes on this link as busy, or takes them again. */
    public void refuseWrites(boolean refuse) {
        shadowOf(gatt).setWriteCharacteristicResult(refuse ? BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY : BluetoothStatusCodes.SUCCESS);
    }

    /** The meter drops the link, as when it goes out of range. */
    public void dropLink() {
        final BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            main.post(() -> shadowOf(link).notifyDisconnection(device.getAddress()));
        }
    }

    /** Drops the link and comes back in DFU mode, or as the application of that version. */
    public void restart(boolean intoDfu, int version) {
        dropLink();
        dfuMode = intoDfu;
        if (!intoDfu) {
            appVersion = version;
            find(appServices, oldCharacteristics ? SramDevice.OLD_APP_VER_UUID : SramDevice.APP_VER_UUID).setValue(le(4, version));
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        connections++;
        gatt = newGatt;
        for (BluetoothGattService s : dfuMode ? dfuServices : appServices) {
            shadowOf(newGatt).addDiscoverableService(s);
        }
        for (BluetoothGattCharacteristic c : notifying) {
            shadowOf(newGatt).allowCharacteristicNotification(c);
            c.getDescriptor(UUID.fromString(CCCD)).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link());
        main.post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /** Passes each of the link's events to the app later, and acts on what the app writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback to = app;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            main.post(() -> to.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> to.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> to.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> to.onCharacteristicWrite(g, c, status));
            String uuid = c.getUuid().toString();
            if (uuid.equals(Kilo.CYCLING_POWER_CALIBRATE_UUID) && c.getValue()[0] == 0x0C) {
                ByteBuffer answer = ByteBuffer.allocate(pedalled ? 3 : 5).order(ByteOrder.LITTLE_ENDIAN);
                answer.put((byte) 0x20).put((byte) 0x0C).put((byte) (pedalled ? 0x04 : 0x01));
                if (!pedalled) {
                    answer.putShort((short) measuredOffset);
                    ByteBuffer.wrap(config.getValue()).order(ByteOrder.LITTLE_ENDIAN).putShort(16, (short) measuredOffset);
                }
                PowerMeter.this.notify(c, answer.array());
            } else if (uuid.equals(Kilo.DFU_CONTROL_POINT_UUID) && c.getValue()[0] == 0x01) {
                // It takes a second to restart into the bootloader.
                main.postDelayed(() -> restart(true, appVersion), 1000);
            }
        }
    }

    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        final BluetoothGatt link = gatt;
        byte[] enabled = c.getDescriptor(UUID.fromString(CCCD)).getValue();
        if (link == null || enabled == null || enabled[0] == 0) return;
        final BluetoothGattCallback to = ((Link) shadowOf(link).getGattCallback()).to;
        main.post(() -> {
            c.setValue(value);
            to.onCharacteristicChanged(link, c);
        });
    }

    private BluetoothGattService service(String uuid, List<BluetoothGattService> mode, List<BluetoothGattService>... more) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mode.add(s);
        for (List<BluetoothGattService> m : more) m.add(s);
        return s;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService s, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        if ((properties & (NOTIFY | INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            notifying.add(c);
        }
        s.addCharacteristic(c);
        return c;
    }

    private static BluetoothGattCharacteristic find(List<BluetoothGattService> services, String uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c != null) return c;
        }
        throw new IllegalArgumentException(uuid);
    }

    static byte[] le(int size, int value) {
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), size);
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
