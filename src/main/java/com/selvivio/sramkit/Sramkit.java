package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static access to build information; each value is read from native code on every call.
 */
public abstract class Sramkit {
    /** Semantic version */
    public static String semanticVersion() {
        return CppProxy.semanticVersion();
    }

    /** Hg revision */
    public static String hgRevision() {
        return CppProxy.hgRevision();
    }

    /** Hg date */
    public static String hgDate() {
        return CppProxy.hgDate();
    }

    private static final class CppProxy extends Sramkit
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle refers to no native object, so the proxy is never created with one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy()
        {
            // getAndSet makes the native release run at most once, even when destroy is called
            // directly, again from finalize, or from two threads.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        public static native String semanticVersion();

        public static native String hgRevision();

        public static native String hgDate();

        private native void nativeDestroy(long nativeRef);
    }
}
