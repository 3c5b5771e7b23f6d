/*
 * Declares control of a DFU run on an SramDevice, using a firmware file and a SramDfuListener. It
 * covers starting, stopping, pausing, resuming, a progress query, a packet receipt notification
 * setting and connection events from a BleDevice. The private CppProxy implements every method by
 * asserting it is not destroyed and forwarding nativeRef and arguments to a native twin, so all
 * run state sits behind that handle. SramDevice.startDfu returns this type, and the order of calls
 * a run accepts is decided natively, not checked in Java.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SramDfuController {
    public abstract void start(SramDevice device, FwFile file, SramDfuListener sramDfuListener);

    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    public abstract boolean inProgress();

    /**
     * val is handed to native code unchanged; Java does no range check, so zero or a negative
     * count reaches native_setPacketReceiptNotifications as given.
     */
    public abstract void setPacketReceiptNotifications(int val);

    public abstract boolean onConnect(BleDevice device);

    public abstract boolean onDisconnect(BleDevice device);

    private static final class CppProxy extends SramDfuController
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

        /**
         * start takes the device, file and listener again, even on a controller obtained from
         * SramDevice.startDfu; all three go to native code without null checks.
         */
        @Override
        public void start(SramDevice device, FwFile file, SramDfuListener sramDfuListener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_start(this.nativeRef, device, file, sramDfuListener);
        }
        private native void native_start(long _nativeRef, SramDevice device, FwFile file, SramDfuListener sramDfuListener);

        @Override
        public void stop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stop(this.nativeRef);
        }
        private native void native_stop(long _nativeRef);

        @Override
        public void pause()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_pause(this.nativeRef);
        }
        private native void native_pause(long _nativeRef);

        @Override
        public void resume()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_resume(this.nativeRef);
        }
        private native void native_resume(long _nativeRef);

        /**
         * inProgress reflects only what native_inProgress reports; no Java field records whether
         * start, stop or pause ran.
         */
        @Override
        public boolean inProgress()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_inProgress(this.nativeRef);
        }
        private native boolean native_inProgress(long _nativeRef);

        @Override
        public void setPacketReceiptNotifications(int val)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPacketReceiptNotifications(this.nativeRef, val);
        }
        private native void native_setPacketReceiptNotifications(long _nativeRef, int val);

        /**
         * As in SramDeviceReconnect, the connection callbacks return a native boolean whose
         * meaning Java does not interpret.
         */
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
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
    }
}
