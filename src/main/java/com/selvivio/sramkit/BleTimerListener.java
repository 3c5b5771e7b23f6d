/*
 * Declares one timeout callback, onTimeout, which receives the BleTimer that fired; the nested
 * CppProxy relays it to a native listener through its handle.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

/** Listener notified when a timer times out. */
public abstract class BleTimerListener {
    /**
     * The timer arrives as an argument, so one listener can serve several timers and tell them
     * apart by it.
     */
    public abstract void onTimeout(BleTimer t);

    private static final class CppProxy extends BleTimerListener {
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

        @Override
        public void onTimeout(BleTimer t) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onTimeout(this.nativeRef, t);
        }

        private native void native_onTimeout(long _nativeRef, BleTimer t);
    }
}
