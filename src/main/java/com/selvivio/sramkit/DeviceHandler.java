package com.selvivio.sramkit;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.Vector;

/**
 * Drives one GATT connection: a connect timeout, service discovery, and a queue that keeps one
 * GATT operation in flight at a time.
 */
class DeviceHandler extends BluetoothGattCallback implements Runnable {
    // member variables /////////////////////////////////////////////////////////

    BluetoothGatt gatt;

    private AndroidBleDevice listener;
    private BluetoothDevice device;
    private Activity activity;
    private boolean connectPending;
    private int timeout = 30;

    private Vector<BluetoothGattCharacteristic> pendingActions = new Vector<>();
    private ArrayDeque<Runnable> gattActions = new ArrayDeque<>();
    private boolean gattPending;

    private Handler handler = new Handler(Looper.getMainLooper());

    // construction /////////////////////////////////////////////////////////////

    DeviceHandler(AndroidBleDevice listener) {
        this.listener = listener;
    }

    void connect(BluetoothDevice device, Activity activity) {
        log("connect");
        //bug out early if a connection is already pending
        if (!connectPending) {
            connectPending = true;
            this.device = device;
            this.activity = activity;
            // The timeout is in seconds, and the long multiply avoids int overflow, e.g. 30
            // becomes 30000 ms. If the connection does not arrive first, run() fires.
            handler.postDelayed(this, timeout * 1000L);
            gatt = device.connectGatt(activity, false, this);

            // If connectGatt returned null, the reflective call throws inside the try, and this
            // call just returns false.
            refreshDeviceCache(gatt);
        }
    }

    synchronized void disconnect() {
        log("disconnect");
        handler.removeCallbacks(this);
        pendingActions.clear();
        gattActions.clear();
        // Clearing the flag lets the first action after a reconnect start at once instead of
        // waiting for a completion that will never come.
        gattPending = false;

        if (gatt != null) {
            // gatt is cleared before close, so a later disconnect callback sees null and does not
            // call disconnect again.
            BluetoothGatt last = gatt;
            gatt = null;
            connectPending = false;

            last.close();
        }
    }

    @Override
    public void run() {
        log("run: did Timeout");
        disconnect();
        listener.onDisconnect();
    }

    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        /*
         * Android caches discovered services. Use the hidden "refresh"
         * method via reflection to clear the service cache, so that a
         * new connection will read the services again.
         */
        boolean refreshed = false;
        try {
            final Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null){
                refreshed = (boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            // Nothing we can do, really
        }

        return refreshed;
    }

    /**
     * This value is read only when connect starts, so a change affects the next attempt.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean hasPendingActions() {
        return !pendingActions.isEmpty();
    }

    // public interface /////////////////////////////////////////////////////////

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        log("onConnectionStateChange:" + gatt + " status:"+ status + " newState:" + newState);
        switch (newState) {
        case BluetoothProfile.STATE_DISCONNECTED:
            //if we got here but still have a valid pointer -- something disconnected us
            if (this.gatt != null) {
                disconnect();
            }

            listener.onDisconnect();
            break;
        case BluetoothProfile.STATE_CONNECTED:
            // The timeout is cancelled here, but connectPending is cleared only after services are
            // discovered.
            handler.removeCallbacks(this);
            gatt.discoverServices();
            break;
        default:
            break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        log("onServicesDiscovered:" + gatt + " status:" + status);
        connectPending = false;
        // Without its services the device can't be used, so a failed discovery ends the connection.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect();
            listener.onDisconnect();
            return;
        }
        listener.onConnect();
    }

    void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt != null) {
            //enable or disable local notification
            gatt.setCharacteristicNotification(characteristic, enabled);

            //client characteristic configuration descriptor
            UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            final BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(descriptorUUID);
            if (descriptor != null) {
                if (enabled) {
                    //request both notification and indication
                    runGattAction(new Runnable() {
                        @Override
                        public void run() {
                            byte[] val = new byte[BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length];
                            for(int i = 0; i < val.length; i++) {
                                // ORs the notify bytes {0x01,0x00} with the indicate bytes
                                // {0x02,0x00}, so the write is {0x03,0x00}.
                                val[i] = (byte)(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[i] | BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[i]);
                            }
                            descriptor.setValue(val );
                            if (!gatt.writeDescriptor(descriptor)) {
                                onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                            }
                        }
                    });
                } else {
                    runGattAction(new Runnable() {
                        @Override
                        public void run() {
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            if (!gatt.writeDescriptor(descriptor)) {
                                onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                            }
                        }
                    });
                }
            }
        }
    }

    void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        //get a reference to the characteristic so we can wait till read or write is done

        //ignore read time outs on these...
        if (characteristic != listener.nameCharacteristic) {
            pendingActions.add(characteristic);
        }

        //queue whatever needs to run
        runGattAction(new Runnable() {
            @Override
            public void run() {
                if (!gatt.readCharacteristic(characteristic)) {
                    onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                }
            }
        });
    }

    void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        //get a reference to the characteristic so we can wait till read or write is done

        //ignore read time outs on these...
        if (characteristic != listener.nameCharacteristic) {
            pendingActions.add(characteristic);
        }

        //queue whatever needs to run
        runGattAction(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(data);
                if (!gatt.writeCharacteristic(characteristic)) {
                    onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                }
            }
        });
    }

    /**
     * Android takes one outstanding GATT request at a time. Later ones wait in gattActions until a
     * completion callback calls gattActionHandled. A request the stack refuses completes at once,
     * as failed.
     */
    private synchronized void runGattAction(Runnable runnable) {
        if (gattPending) {
            gattActions.add(runnable);
        } else {
            gattPending = true;
            if (gatt != null) {
                runnable.run();
            }
        }
    }

    private synchronized void gattActionHandled() {
        gattPending = false;

        if (!gattActions.isEmpty()) {
            // Re-enters runGattAction with the flag cleared, so the head action starts at once and
            // sets the flag again.
            runGattAction(gattActions.remove());
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        gattActionHandled();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        pendingActions.remove(characteristic);
        listener.onCharacteristicRead(characteristic, status);
        gattActionHandled();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onCharacteristicRead(characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        pendingActions.remove(characteristic);
        listener.onCharacteristicWrite(characteristic, status);
        gattActionHandled();
    }

    // internal interface ///////////////////////////////////////////////////////

    public void log(String message) {
        listener.log(message);
    }
}
