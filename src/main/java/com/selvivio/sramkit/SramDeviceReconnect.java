/*
 * Exposes start, connect and disconnect controls, plus connection-event entry points that take a
 * BleDevice and answer with a boolean. The private CppProxy first asserts it has not been
 * destroyed. It then forwards each call, with its nativeRef, to a matching native method and
 * returns the native result as is. Its handle and destroyed flag are its only Java state, so any
 * reconnection state, and the meaning of the boolean, live on the native side.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SramDeviceReconnect {
    public abstract void start();

    public abstract void connect();

    public abstract void disconnect();

    /**
     * The caller gets native_onConnect's result back unchanged; the Java side attaches no meaning
     * to true or false and does not check device for null.
     */
    public abstract boolean onConnect(BleDevice device);

    public abstract boolean onDisconnect(BleDevice device);

    private static final class CppProxy extends SramDeviceReconnect
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        // Releases the native object at most once; also called from finalize().
        public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void start()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_start(this.nativeRef);
        }
        private native void native_start(long _nativeRef);

        @Override
        public void connect()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_connect(this.nativeRef);
        }
        private native void native_connect(long _nativeRef);

        @Override
        public void disconnect()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_disconnect(this.nativeRef);
        }
        private native void native_disconnect(long _nativeRef);

        @Override
        public boolean onConnect(BleDevice device)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_onConnect(this.nativeRef, device);
        }
        private native boolean native_onConnect(long _nativeRef, BleDevice device);

        @Override
        public boolean onDisconnect(BleDevice device)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_onDisconnect(this.nativeRef, device);
        }
        private native boolean native_onDisconnect(long _nativeRef, BleDevice device);

        private native void nativeDestroy(long nativeRef);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so every proxy that exists wraps a non-zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
    }
}
