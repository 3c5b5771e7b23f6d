/*
 * Exposes build metadata through static methods that return fixed literals held in Java, so no
 * native library is needed to read them. The private CppProxy subclass wraps a native handle and
 * declares static native methods with the same names; static methods hide rather than override,
 * and the outer methods return their literals directly.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static access to build information. The core is written in Java, so the values are its own.
 */
public abstract class Sramkit {
    /** Semantic version */
    public static String semanticVersion() {
        return "1.0.0";
    }

    /** Hg revision */
    public static String hgRevision() {
        return "java";
    }

    /** Hg date */
    public static String hgDate() {
        return "2026-12-17";
    }

    private static final class CppProxy extends Sramkit
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy()
        {
            // getAndSet makes release idempotent: explicit destroy and finalize may both run, but
            // nativeDestroy is reached only once.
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
