/*
 * Wraps one scanned Android BluetoothDevice as a BleDevice. Connecting, disconnecting and GATT
 * reads, writes and notification setup go to a DeviceHandler, and string service and
 * characteristic UUIDs are resolved against its handler.gatt. The public onConnect, onDisconnect,
 * onCharacteristicRead and onCharacteristicWrite methods post each event to the activity's UI
 * thread before the single BleDeviceListener sees it. The device-name characteristic is subscribed
 * and read on connect. Reads or writes of it update the cached name and raise onNameChanged
 * instead of the generic callbacks. Connected state is just whether handler.gatt is non-null, so
 * lookups yield empty lists or false until then.
 */
package com.selvivio.sramkit;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AndroidBleDevice extends BleDevice {
    private DeviceHandler handler = new DeviceHandler(this);
    /**
     * Set in onConnect and compared by reference in characteristicWrite and onCharacteristicRead
     * to route name traffic; stays null when the name characteristic is absent.
     */
    BluetoothGattCharacteristic nameCharacteristic;
    /**
     * Keyed by the caller's service string concatenated with the characteristic string as given,
     * so the same UUID written in different letter case gives separate entries; it records what
     * was requested, not what the peripheral confirmed.
     */
    private Map<String, Boolean> notifies = new HashMap<>();

    private Activity activity;
    /**
     * Name read from or written to the name characteristic; once set it takes precedence over the
     * name the platform reports.
     */
    private String name;
    private BluetoothDevice device;
    /**
     * Replaced as a whole on every new scan result for this address, so entries missing from the
     * latest advertisement disappear.
     */
    private Map<ParcelUuid, byte[]> advertisementData;
    private BleScanner scanner;
    private BleDeviceListener listener;

    public AndroidBleDevice(Activity activity, BluetoothDevice device, Map<ParcelUuid, byte[]> advertisementData, BleScanner scanner) {
        this.activity = activity;
        this.device = device;
        this.advertisementData = advertisementData;
        this.scanner = scanner;
    }

    /**
     * Called when the scanner sees this address again; the listener is invoked directly on the
     * calling thread, unlike the other events, which are posted to the UI thread.
     */
    public void updateAdvertisementData(Map<ParcelUuid, byte[]> advertisementData) {
        this.advertisementData = advertisementData;
        if(this.listener!=null)
            this.listener.onAdvertisementDataUpdated(this);
    }

    @Override
    public void setListener(BleDeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void connect() {
        handler.connect(device, activity);
    }

    @Override
    public synchronized void disconnect() {
        handler.disconnect();
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    @Override
    public BleScanner getScanner() {
        return this.scanner;
    }

    @Override
    public String getUuid() {
        return this.device.getAddress();
    }

    @Override
    public String getName() {
        // The cached name wins; otherwise the platform name, and an empty string rather than null
        // when the device reports none.
        return this.name == null ? (this.device.getName() == null ? "" : this.device.getName()) : this.name;
    }

    @Override
    public byte[] getAdvData(String key) {
        // A missing key yields an empty array, never null; ParcelUuid.fromString throws
        // IllegalArgumentException for a string that is not a UUID.
        byte[] data = this.advertisementData.get(ParcelUuid.fromString(key));
        return data == null ? new byte[0] : data;
    }

    @Override
    public boolean getConnected() {
        // Presence of the handler's gatt is the only connection test here.
        return handler.gatt != null;
    }

    @Override
    public void setTimeout(int timeout) {
        handler.setTimeout(timeout);
    }

    @Override
    public boolean hasPendingReads() {
        return handler.hasPendingActions();
    }

    @Override
    public ArrayList<String> getServices() {
        ArrayList<String> result = new ArrayList<>();
        if (handler.gatt != null)
            for (BluetoothGattService service : handler.gatt.getServices()) {
                result.add(service.getUuid().toString());
            }
        return result;
    }

    @Override
    public ArrayList<String> getCharacteristics(String service) {
        ArrayList<String> result = new ArrayList<>();
        if (handler.gatt != null) {
            BluetoothGattService bservice = handler.gatt.getService(UUID.fromString(service));
            if (bservice != null) {
                for (BluetoothGattCharacteristic characteristic : bservice.getCharacteristics()) {
                    result.add(characteristic.getUuid().toString());
                }
            }

        }
        return result;
    }

    /**
     * Returns false for any pair never passed to characteristicNotify.
     */
    @Override
    public boolean getCharacteristicNotify(String service, String characteristic) {
        Boolean notify = notifies.get(service + characteristic);
        return notify == null ? false : notify;
    }

    @Override
    public boolean characteristicNotify(String service, String characteristic, boolean set) {
        // Returns false without touching the handler or the notify map when not connected or the
        // service or characteristic is not found.
        BluetoothGattCharacteristic btChar = getCharacteristic(service, characteristic);
        if (btChar == null)
            return false;

        handler.setCharacteristicNotification(btChar, set);
        notifies.put(service + characteristic, set);
        return true;
    }

    @Override
    public boolean characteristicRead(String service, String characteristic) {
        BluetoothGattCharacteristic btChar = getCharacteristic(service, characteristic);
        if (btChar == null)
            return false;

        handler.readCharacteristic(btChar);
        return true;
    }

    @Override
    public boolean characteristicWrite(String service, String characteristic, byte[] value) {
        BluetoothGattCharacteristic btChar = getCharacteristic(service,characteristic);
        if(btChar==null)
            return false;

        // For the name characteristic the cached name and onNameChanged are updated as soon as the
        // write is queued, before any write result arrives.
        handler.writeCharacteristic(btChar,value);

        if(btChar==nameCharacteristic) {
            this.name = new String(value);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onNameChanged(AndroidBleDevice.this);
                }
            });
        }
        return true;
    }

    public void onConnect() {
        // If the peripheral lacks this characteristic, nothing is subscribed or read and the name
        // stays the platform one, but onConnect still reaches the listener.
        nameCharacteristic = getCharacteristic(SramDevice.BLE_UUID, SramDevice.NAME_UUID);

        if(this.nameCharacteristic != null){
            handler.setCharacteristicNotification(this.nameCharacteristic, true);
            handler.readCharacteristic(this.nameCharacteristic);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onConnect(AndroidBleDevice.this);
            }
        });
    }

    public void onDisconnect() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onDisconnect(AndroidBleDevice.this);
            }
        });
    }

    public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic, final int status) {
        byte[] bytes = characteristic.getValue();
        // A null value is passed on as an empty array so listeners never receive null bytes.
        if(bytes==null)
            bytes = new byte[0];

        if(characteristic==nameCharacteristic){
            this.name = new String(bytes);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onNameChanged(AndroidBleDevice.this);
                }
            });
        }else{
            final byte[] fBytes = bytes;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Service and characteristic UUIDs are lowercased, and the final flag is true
                    // when status is anything other than GATT_SUCCESS.
                    if (listener != null)
                        listener.onCharacteristicRead(
                                AndroidBleDevice.this,
                                characteristic.getService().getUuid().toString().toLowerCase(),
                                characteristic.getUuid().toString().toLowerCase(),
                                fBytes,
                                status != BluetoothGatt.GATT_SUCCESS);
                }
            });
        }
    }

    public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic, final int status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onCharacteristicWrite(
                        AndroidBleDevice.this,
                        characteristic.getService().getUuid().toString().toLowerCase(),
                        characteristic.getUuid().toString().toLowerCase(),
                        status != BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    /**
     * Shared lookup for the three characteristic operations; null when not connected, when the
     * service is absent or when the characteristic is absent.
     */
    private BluetoothGattCharacteristic getCharacteristic(String service, String characteristic){
        if (handler.gatt == null)
            return null;

        BluetoothGattService btService = handler.gatt.getService(UUID.fromString(service));
        if(btService==null)
            return null;

        return btService.getCharacteristic(UUID.fromString(characteristic));
    }

    /**
     * Prefixes the message with the device address so logs from several devices can be told apart.
     */
    public void log(String msg){
        scanner.getLogger().info("BleDevice(" + this.getUuid() + "):" + msg);
    }
}
