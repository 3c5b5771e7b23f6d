/*
 * Short model id constants whose type matches the modelId parameters of FwFile, FwManager and
 * KsManager. The nested CppProxy only owns a native handle, which it releases at most once through
 * the atomic destroyed flag, even if explicit destroy and finalize both run. It adds no instance
 * methods to the class.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ModelIds {
    public static final short DZERO = 7;
    public static final short SHOCKWIZ = 8;
    public static final short EVERB_SP = 1024;
    public static final short DOPPIO_RD = 1000;
    public static final short FORCE_RD = 1001;
    public static final short X01_RD = 1014;
    public static final short XX1_RD = 1013;
    public static final short TYREWIZ = 1030;
    public static final short MOTOWIZ = 1031;

    private static final class CppProxy extends ModelIds
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
    }
}
