/*
 * Declares the single callback a scanner listener gets, onDeviceFound, which hands over a
 * discovered BleDevice. The nested CppProxy forwards that callback, with its native handle, to a
 * listener that lives in native code.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 Scanner Listener 
 */
public abstract class BleScannerListener {
    public abstract void onDeviceFound(BleDevice device);

    private static final class CppProxy extends BleScannerListener {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            // Only the first release reaches nativeDestroy; the atomic flag turns later calls,
            // including the one from finalize, into no-ops.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onDeviceFound(BleDevice device) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onDeviceFound(this.nativeRef, device);
        }

        private native void native_onDeviceFound(long _nativeRef, BleDevice device);
    }
}
