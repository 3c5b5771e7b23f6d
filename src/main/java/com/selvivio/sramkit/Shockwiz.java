/*
 * Holds two identifier strings in UUID text form and a private proxy that binds a Java object to a
 * native handle. The proxy has no operations of its own beyond freeing that handle.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Shockwiz {
    public static final String SHOCKWIZ_UUID = "00001523-74b9-c1e2-1535-785feabcd8af";

    public static final String CALIBRATION_AND_CONTROL_UUID = "00001526-74b9-c1e2-1535-785feabcd8af";

    private static final class CppProxy extends Shockwiz
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        // Releases the native object at most once; also called from finalize().
        public void _djinni_private_destroy()
        {
            // getAndSet reads and marks the flag in one atomic step, so a manual destroy racing
            // finalize() cannot free the handle twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

    }
}
