package com.selvivio.sramkit;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** creates mock ble devices and scanners */
public abstract class BleMockFactory {
    /**
     * Static entry points that forward straight to the static natives in CppProxy, so no proxy
     * instance or handle is needed to call them.
     */
    public static BleScanner getMockBleScanner() {
        return CppProxy.getMockBleScanner();
    }

    /**
     * returns a proxy to a mock ble device.  This function returns a proxy to a c++ class that is pretending to be a ble device.
     */
    public static BleDevice getMockBleDevice(BleScanner manager, String uuid, String name, HashMap<String,byte[]> advData) {
        return CppProxy.getMockBleDevice(manager, uuid, name, advData);
    }

    /**
     * Holds the usual handle and once-only release, but this class reaches only its static
     * natives.
     */
    private static final class CppProxy extends BleMockFactory {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        public static native BleScanner getMockBleScanner();

        public static native BleDevice getMockBleDevice(BleScanner manager, String uuid, String name, HashMap<String,byte[]> advData);
    }
}
