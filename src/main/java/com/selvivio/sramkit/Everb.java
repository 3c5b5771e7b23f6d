/*
 * Exposes a single query, getSuper, returning an SramComponent; the nested CppProxy answers it by
 * calling native code with its handle.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Everb {
    public abstract SramComponent getSuper();

    private static final class CppProxy extends Everb {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            // Release runs at most once per handle, whether started directly or from finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public SramComponent getSuper() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Forwarded with nativeRef after the destroyed-flag assertion; the component returned
            // is the native result as is.
            return native_getSuper(this.nativeRef);
        }

        private native SramComponent native_getSuper(long _nativeRef);
    }
}
