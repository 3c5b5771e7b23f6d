/*
 * Describes one component belonging to an SramDevice: getters for its identity, versions and
 * battery state, and event entry points for connection changes and characteristic reads and
 * writes. The private CppProxy implements every method the same way. It asserts the proxy is not
 * yet destroyed, then passes its nativeRef and the arguments to a matching native method and
 * returns that result unchanged. The nativeRef and the destroyed flag are its only state, so every
 * call must come before _djinni_private_destroy or finalization releases the handle.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SramComponent {
    /**
     * Returns whatever SramDevice the native side links to this component; the proxy adds no
     * caching, so each call crosses into native code.
     */
    public abstract SramDevice getDevice();

    public abstract String getName();

    public abstract int getSerialNumber();

    public abstract short getModelId();

    public abstract SramVersions getVersions();

    public abstract BatteryStatus getBattery();

    public abstract String getDeviceKey();

    public abstract String getAppVersion();

    public abstract void onConnect();

    public abstract void onDisconnect();

    /**
     * The data array and error flag are forwarded to native code as given; the proxy's Java code
     * neither checks nor copies them.
     */
    public abstract void onCharacteristicRead(String service, String characteristic, byte[] data, boolean error);

    public abstract void onCharacteristicWrite(String service, String characteristic, boolean error);

    private static final class CppProxy extends SramComponent
    {
        /**
         * Handle to the native object behind this proxy; set once in the constructor and never
         * zero.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        // Releases the native object at most once; also called from finalize().
        public void _djinni_private_destroy()
        {
            // Reading and setting the flag in one atomic step keeps the release single when a
            // direct call and finalize() run on different threads.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public SramDevice getDevice()
        {
            // Java asserts run only with -ea; without it this check is skipped and the call goes
            // straight to native code with the stored handle. Every method below starts with the
            // same check.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDevice(this.nativeRef);
        }
        private native SramDevice native_getDevice(long _nativeRef);

        @Override
        public String getName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getName(this.nativeRef);
        }
        private native String native_getName(long _nativeRef);

        @Override
        public int getSerialNumber()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSerialNumber(this.nativeRef);
        }
        private native int native_getSerialNumber(long _nativeRef);

        @Override
        public short getModelId()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getModelId(this.nativeRef);
        }
        private native short native_getModelId(long _nativeRef);

        @Override
        public SramVersions getVersions()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getVersions(this.nativeRef);
        }
        private native SramVersions native_getVersions(long _nativeRef);

        @Override
        public BatteryStatus getBattery()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBattery(this.nativeRef);
        }
        private native BatteryStatus native_getBattery(long _nativeRef);

        @Override
        public String getDeviceKey()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDeviceKey(this.nativeRef);
        }
        private native String native_getDeviceKey(long _nativeRef);

        @Override
        public String getAppVersion()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAppVersion(this.nativeRef);
        }
        private native String native_getAppVersion(long _nativeRef);

        @Override
        public void onConnect()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onConnect(this.nativeRef);
        }
        private native void native_onConnect(long _nativeRef);

        @Override
        public void onDisconnect()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onDisconnect(this.nativeRef);
        }
        private native void native_onDisconnect(long _nativeRef);

        @Override
        public void onCharacteristicRead(String service, String characteristic, byte[] value, boolean error)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onCharacteristicRead(this.nativeRef, service, characteristic, value, error);
        }
        private native void native_onCharacteristicRead(long _nativeRef, String service, String characteristic, byte[] value, boolean error);

        @Override
        public void onCharacteristicWrite(String service, String characteristic, boolean error)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onCharacteristicWrite(this.nativeRef, service, characteristic, error);
        }
        private native void native_onCharacteristicWrite(long _nativeRef, String service, String characteristic, boolean error);

        private native void nativeDestroy(long nativeRef);

        /**
         * Private, so Java code outside SramComponent cannot create a proxy. A zero handle throws
         * RuntimeException before the field is assigned, which keeps nativeRef non-zero for every
         * live proxy.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
    }
}
