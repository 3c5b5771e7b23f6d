/*
 * Callback contract that receives firmware results as FwFile objects, a finish signal, an
 * update-available flag or an error message. The nested CppProxy lets a native object act as this
 * listener type. It keeps a nonzero native handle, forwards each callback to a matching native
 * method with that handle first, and releases the handle at most once, either when it is destroyed
 * explicitly or when it is finalized.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FwManagerListener {
    public abstract void onFile(FwFile file);

    public abstract void onFinished();

    public abstract void onUpdateAvailable(boolean available);

    public abstract void onError(String message);

    private static final class CppProxy extends FwManagerListener
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero means every forwarded callback below passes a nonzero handle to
            // native code.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet reads the old value and sets true in one atomic step. So if an explicit
            // destroy is followed by finalize, or two threads call at once, only the first caller
            // reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public void onFile(FwFile file)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onFile(this.nativeRef, file);
        }
        private native void native_onFile(long _nativeRef, FwFile file);

        @Override
        public void onFinished()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onFinished(this.nativeRef);
        }
        private native void native_onFinished(long _nativeRef);

        @Override
        public void onUpdateAvailable(boolean available)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onUpdateAvailable(this.nativeRef, available);
        }
        private native void native_onUpdateAvailable(long _nativeRef, boolean available);

        @Override
        public void onError(String message)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, message);
        }
        private native void native_onError(long _nativeRef, String message);
    }
}
