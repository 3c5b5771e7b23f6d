/*
 * Declares the callbacks a BleDevice reports to: connection and disconnection, advertisement and
 * name updates, and completed characteristic reads and writes, each handed the device it concerns.
 * Java code can subclass it to receive these events, or the nested CppProxy stands in for a
 * listener that lives in native code and forwards each callback with its handle.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device Listener.
 */
public abstract class BleDeviceListener {
    public abstract void onConnect(BleDevice device);

    public abstract void onDisconnect(BleDevice device);

    public abstract void onAdvertisementDataUpdated(BleDevice device);

    public abstract void onNameChanged(BleDevice device);

    /**
     * The error flag travels with the data in the same call, so one callback covers both a
     * successful and a failed read of the service and uuid pair.
     */
    public abstract void onCharacteristicRead(BleDevice device, String service, String uuid, byte[] data, boolean error);

    /**
     * Same shape as the read completion minus the data array: only the target pair and the error
     * flag.
     */
    public abstract void onCharacteristicWrite(BleDevice device, String service, String uuid, boolean error);

    /**
     * Same handle pattern as BleDevice.CppProxy: a nonzero nativeRef, an atomic destroyed flag,
     * and a finalizer that releases the native side at most once.
     */
    private static final class CppProxy extends BleDeviceListener {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            // The atomic swap lets only the first caller, explicit or finalizer, reach
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onConnect(BleDevice device) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onConnect(this.nativeRef, device);
        }

        private native void native_onConnect(long _nativeRef, BleDevice device);

        @Override
        public void onDisconnect(BleDevice device) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onDisconnect(this.nativeRef, device);
        }

        private native void native_onDisconnect(long _nativeRef, BleDevice device);

        @Override
        public void onAdvertisementDataUpdated(BleDevice device) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onAdvertisementDataUpdated(this.nativeRef, device);
        }

        private native void native_onAdvertisementDataUpdated(long _nativeRef, BleDevice device);

        @Override
        public void onNameChanged(BleDevice device) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onNameChanged(this.nativeRef, device);
        }

        private native void native_onNameChanged(long _nativeRef, BleDevice device);

        @Override
        public void onCharacteristicRead(BleDevice device, String service, String uuid, byte[] data, boolean error) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // All arguments, the device object included, are passed on to native code as received.
            native_onCharacteristicRead(this.nativeRef, device, service, uuid, data, error);
        }

        private native void native_onCharacteristicRead(long _nativeRef, BleDevice device, String service, String uuid, byte[] data, boolean error);

        @Override
        public void onCharacteristicWrite(BleDevice device, String service, String uuid, boolean error) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onCharacteristicWrite(this.nativeRef, device, service, uuid, error);
        }

        private native void native_onCharacteristicWrite(long _nativeRef, BleDevice device, String service, String uuid, boolean error);
    }
}
