/*
 * Describes a Bluetooth LE device as the kit sees it: connection control, identity and
 * advertisement data, the service and characteristic uuid strings it exposes, and notify, read and
 * write requests addressed by a service uuid plus a characteristic uuid. Callers hold the abstract
 * type, so either a Java subclass or the nested CppProxy can stand behind it. CppProxy wraps a
 * handle to a native object and forwards each public method to a private native method of the same
 * shape, with the handle as the first argument.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** A native device. */
public abstract class BleDevice {
    /**
     * CppProxy passes the listener straight to native code; no Java field of the proxy keeps a
     * reference to it.
     */
    public abstract void setListener(BleDeviceListener listener);

    public abstract void connect();

    public abstract void disconnect();

    public abstract BleScanner getScanner();

    public abstract String getUuid();

    public abstract String getName();

    /**
     * Advertisement payloads are looked up by a type string and come back as raw bytes, the same
     * String to byte[] shape that BleMockFactory.getMockBleDevice takes when building a mock
     * device.
     */
    public abstract byte[] getAdvData(String type);

    public abstract boolean getConnected();

    public abstract ArrayList<String> getServices();

    public abstract ArrayList<String> getCharacteristics(String service);

    public abstract boolean getCharacteristicNotify(String service, String uuid);

    /**
     * Turns notification on or off for one characteristic named by the service uuid and its own
     * uuid; getCharacteristicNotify queries the same pair. CppProxy returns the native boolean as
     * is.
     */
    public abstract boolean characteristicNotify(String service, String uuid, boolean enabled);

    /**
     * Only a boolean comes back here, not the characteristic's bytes; the shown callback that
     * carries bytes for a service and uuid pair is BleDeviceListener.onCharacteristicRead.
     */
    public abstract boolean characteristicRead(String service, String uuid);

    public abstract boolean characteristicWrite(String service, String uuid, byte[] data);

    /**
     * Sets the timeout period (seconds).
     */
    public abstract void setTimeout(int seconds);

    public abstract boolean hasPendingReads();

    /**
     * Each override first asserts that the proxy is not destroyed and then calls its native twin
     * with nativeRef.
     */
    private static final class CppProxy extends BleDevice {
        /**
         * Opaque handle to the native object, fixed at construction, never zero, and passed to
         * every native call, nativeDestroy included.
         */
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is refused before the field is set, so no proxy exists around a null
            // native object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            // getAndSet stores true and returns the old value in one atomic step, so if an
            // explicit call and the finalizer race, only the one that saw false reaches
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native object when the garbage collector finalizes the proxy; a proxy
         * already released is skipped thanks to the flag.
         */
        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void setListener(BleDeviceListener listener) {
            // A Java assert is evaluated only when the JVM runs with assertions enabled; every
            // override below opens with this same check.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setListener(this.nativeRef, listener);
        }

        private native void native_setListener(long _nativeRef, BleDeviceListener listener);

        @Override
        public void connect() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_connect(this.nativeRef);
        }

        private native void native_connect(long _nativeRef);

        @Override
        public void disconnect() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_disconnect(this.nativeRef);
        }

        private native void native_disconnect(long _nativeRef);

        @Override
        public BleScanner getScanner() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getScanner(this.nativeRef);
        }

        private native BleScanner native_getScanner(long _nativeRef);

        @Override
        public String getUuid() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUuid(this.nativeRef);
        }

        private native String native_getUuid(long _nativeRef);

        @Override
        public String getName() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getName(this.nativeRef);
        }

        private native String native_getName(long _nativeRef);

        @Override
        public byte[] getAdvData(String type) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAdvData(this.nativeRef, type);
        }

        private native byte[] native_getAdvData(long _nativeRef, String type);

        @Override
        public boolean getConnected() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getConnected(this.nativeRef);
        }

        private native boolean native_getConnected(long _nativeRef);

        @Override
        public ArrayList<String> getServices() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getServices(this.nativeRef);
        }

        private native ArrayList<String> native_getServices(long _nativeRef);

        @Override
        public ArrayList<String> getCharacteristics(String service) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCharacteristics(this.nativeRef, service);
        }

        private native ArrayList<String> native_getCharacteristics(long _nativeRef, String service);

        @Override
        public boolean getCharacteristicNotify(String service, String uuid) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCharacteristicNotify(this.nativeRef, service, uuid);
        }

        private native boolean native_getCharacteristicNotify(long _nativeRef, String service, String uuid);

        @Override
        public boolean characteristicNotify(String service, String uuid, boolean enabled) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_characteristicNotify(this.nativeRef, service, uuid, enabled);
        }

        private native boolean native_characteristicNotify(long _nativeRef, String service, String uuid, boolean enabled);

        @Override
        public boolean characteristicRead(String service, String uuid) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_characteristicRead(this.nativeRef, service, uuid);
        }

        private native boolean native_characteristicRead(long _nativeRef, String service, String uuid);

        @Override
        public boolean characteristicWrite(String service, String uuid, byte[] data) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_characteristicWrite(this.nativeRef, service, uuid, data);
        }

        private native boolean native_characteristicWrite(long _nativeRef, String service, String uuid, byte[] data);

        @Override
        public void setTimeout(int seconds) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setTimeout(this.nativeRef, seconds);
        }

        private native void native_setTimeout(long _nativeRef, int seconds);

        @Override
        public boolean hasPendingReads() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_hasPendingReads(this.nativeRef);
        }

        private native boolean native_hasPendingReads(long _nativeRef);
    }
}
