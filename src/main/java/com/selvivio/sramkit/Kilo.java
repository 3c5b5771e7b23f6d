/*
 * Abstract Java API for a natively implemented device object, read and written through typed
 * get/set pairs, with refresh, calibrate and save actions and KiloListener registration. The UUID
 * constants name the Bluetooth service and characteristic identifiers it works with. The only
 * implementation here, the private nested CppProxy, holds a native handle and forwards each call
 * to a same-named native method with that handle first. It frees the handle at most once.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Kilo {
    
    /**
     * QPM_UUID, QPM_CONTROL_UUID and QPM_CONFIG_UUID share every digit after the first group and
     * count 2000, 2001, 2002 there. They form one custom family rather than using the base form
     * below.
     */
    public static final String QPM_UUID = "00002000-6d0e-46c6-bdd4-f1121d2f562f";
    
    public static final String QPM_CONTROL_UUID = "00002001-6d0e-46c6-bdd4-f1121d2f562f";
    
    public static final String QPM_CONFIG_UUID = "00002002-6d0e-46c6-bdd4-f1121d2f562f";

    /**
     * This and the next six constants end in 0000-1000-8000-00805f9b34fb, the Bluetooth base UUID,
     * so each is a 16-bit value written in full 128-bit form. Comparisons must use that full form,
     * because a short hex string would not equal these strings.
     */
    public static final String CYCLING_POWER_UUID = "00001818-0000-1000-8000-00805f9b34fb";
    
    public static final String CYCLING_POWER_MEASUREMENT_UUID = "00002a63-0000-1000-8000-00805f9b34fb";
    
    public static final String CYCLING_POWER_VECTOR_UUID = "00002a64-0000-1000-8000-00805f9b34fb";
    
    public static final String CYCLING_POWER_CALIBRATE_UUID = "00002a66-0000-1000-8000-00805f9b34fb";
    
    public static final String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    
    public static final String BATTERY_LEVEL_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    public static final String DFU_UUID = "0000fe59-0000-1000-8000-00805f9b34fb";

    /**
     * Unlike DFU_UUID above, this control point UUID does not end in the base UUID tail, so it has
     * no 16-bit short form and must be matched as the whole string.
     */
    public static final String DFU_CONTROL_POINT_UUID = "00001531-1212-efde-1523-785feabcd123";

    /**
     * In CppProxy both of these come straight from native calls. SramDevice is also the first
     * argument of every KiloListener callback.
     */
    public abstract SramDevice getDevice();

    public abstract SramComponent getSuper();

    public abstract String getModelString();

    /**
     * Each setting below has a getter and a setter of one type. Auto zero, pedal balance and
     * srmMode are boolean. Direction, torque direction, cadence, mode, hystComp and
     * noAccelFallback are int. Slope and offset take an extra flag.
     */
    public abstract boolean getAutoZero();

    public abstract void setAutoZero(boolean autoZero);

    public abstract int getDirection();

    /**
     * setDirection and setTorqueDirection both name their parameter direction, yet each forwards
     * to its own native call and is read back by its own getter.
     */
    public abstract void setDirection(int direction);

    public abstract int getTorqueDirection();

    public abstract void setTorqueDirection(int direction);

    public abstract boolean getPedalBalance();

    public abstract void setPedalBalance(boolean pedalBalance);

    public abstract int getCadence();

    public abstract void setCadence(int cadence);

    public abstract int getMode();

    public abstract void setMode(int mode);

    public abstract int getHystComp();

    public abstract void setHystComp(int hystComp);

    public abstract int getNoAccelFallback();

    public abstract void setNoAccelFallback(int noAccelFallback);

    public abstract boolean getSrmMode();

    public abstract void setSrmMode(boolean srmMode);

    /**
     * Slope and offset each exist twice, and isFactory chooses which copy a call reads or writes.
     * Slope is a float while offset is an int.
     */
    public abstract float getSlope(boolean isFactory);

    public abstract void setSlope(boolean isFactory, float slope);

    public abstract int getOffset(boolean isFactory);

    public abstract void setOffset(boolean isFactory, int offset);

    /**
     * The memory contents come back as a raw byte array, with no decoding on the Java side.
     */
    public abstract byte[] getMemory();

    /**
     * No listener list exists in Java here; CppProxy hands each KiloListener object to native
     * code.
     */
    public abstract void addListener(KiloListener listener);

    public abstract void removeListener(KiloListener listener);

    /**
     * refresh passes its one flag through unchanged and returns nothing, so fresh values can only
     * show up through later getter calls or listener callbacks.
     */
    public abstract void refresh(boolean currentFirst);

    /**
     * calibrate returns nothing, so any outcome has to come back through a listener.
     * KiloListener.onCalibration is the callback that carries a calibration state and value.
     */
    public abstract void calibrate();

    public abstract void save();

    /**
     * Private proxy that lets a native object act as a Kilo. It stores the native handle and turns
     * each abstract method into a call on a private native method that receives the handle first.
     */
    private static final class CppProxy extends Kilo
    {
        private final long nativeRef;
        /**
         * Set once the native object has been released. It starts false and is only ever set to
         * true.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero guarantees that every native call below receives a nonzero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Releases the native object behind the handle; it is reached only through
         * _djinni_private_destroy and therefore runs at most once.
         */
        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The atomic getAndSet means that of two racing callers, or of an explicit call
            // followed by finalize, only the first reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback for proxies never destroyed explicitly: finalization releases the native
         * object, and the destroyed flag keeps it from being freed twice.
         */
        protected void finalize() throws java.lang.Throwable
        {
            // The native object is released before the inherited finalize runs. Kilo defines no
            // finalize, so that inherited one is Object's.
            _djinni_private_destroy();
            super.finalize();
        }

        @SuppressWarnings("deprecation")
        @Override
        public SramDevice getDevice()
        {
            // Each forwarding method begins with this destroyed check. It is a Java assert, so it
            // is evaluated only when the JVM runs with assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDevice(this.nativeRef);
        }
        private native SramDevice native_getDevice(long _nativeRef);

        @SuppressWarnings("deprecation")
        @Override
        public SramComponent getSuper()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSuper(this.nativeRef);
        }
        private native SramComponent native_getSuper(long _nativeRef);

        @Override
        public String getModelString()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getModelString(this.nativeRef);
        }
        private native String native_getModelString(long _nativeRef);

        @Override
        public boolean getAutoZero()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAutoZero(this.nativeRef);
        }
        private native boolean native_getAutoZero(long _nativeRef);

        @Override
        public void setAutoZero(boolean autoZero)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Setters forward the value as given; nothing in Java validates or clamps it.
            native_setAutoZero(this.nativeRef, autoZero);
        }
        private native void native_setAutoZero(long _nativeRef, boolean autoZero);

        @Override
        public int getDirection()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDirection(this.nativeRef);
        }
        private native int native_getDirection(long _nativeRef);

        @Override
        public void setDirection(int direction)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setDirection(this.nativeRef, direction);
        }
        private native void native_setDirection(long _nativeRef, int direction);

        @Override
        public int getTorqueDirection()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getTorqueDirection(this.nativeRef);
        }
        private native int native_getTorqueDirection(long _nativeRef);

        @Override
        public void setTorqueDirection(int direction)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setTorqueDirection(this.nativeRef, direction);
        }
        private native void native_setTorqueDirection(long _nativeRef, int direction);

        @Override
        public boolean getPedalBalance()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getPedalBalance(this.nativeRef);
        }
        private native boolean native_getPedalBalance(long _nativeRef);

        @Override
        public void setPedalBalance(boolean pedalBalance)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPedalBalance(this.nativeRef, pedalBalance);
        }
        private native void native_setPedalBalance(long _nativeRef, boolean pedalBalance);

        @Override
        public int getCadence()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCadence(this.nativeRef);
        }
        private native int native_getCadence(long _nativeRef);

        @Override
        public void setCadence(int cadence)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setCadence(this.nativeRef, cadence);
        }
        private native void native_setCadence(long _nativeRef, int cadence);

        @Override
        public int getMode()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMode(this.nativeRef);
        }
        private native int native_getMode(long _nativeRef);

        @Override
        public void setMode(int mode)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setMode(this.nativeRef, mode);
        }
        private native void native_setMode(long _nativeRef, int mode);

        @Override
        public int getHystComp()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getHystComp(this.nativeRef);
        }
        private native int native_getHystComp(long _nativeRef);

        @Override
        public void setHystComp(int hystComp)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setHystComp(this.nativeRef, hystComp);
        }
        private native void native_setHystComp(long _nativeRef, int hystComp);

        @Override
        public int getNoAccelFallback()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getNoAccelFallback(this.nativeRef);
        }
        private native int native_getNoAccelFallback(long _nativeRef);

        @Override
        public void setNoAccelFallback(int noAccelFallback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setNoAccelFallback(this.nativeRef, noAccelFallback);
        }
        private native void native_setNoAccelFallback(long _nativeRef, int noAccelFallback);

        @Override
        public boolean getSrmMode()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSrmMode(this.nativeRef);
        }
        private native boolean native_getSrmMode(long _nativeRef);

        @Override
        public void setSrmMode(boolean srmMode)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setSrmMode(this.nativeRef, srmMode);
        }
        private native void native_setSrmMode(long _nativeRef, boolean srmMode);

        @Override
        public float getSlope(boolean isFactory)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // isFactory passes through unchanged, so the native call, not Java, picks which stored
            // slope is returned.
            return native_getSlope(this.nativeRef, isFactory);
        }
        private native float native_getSlope(long _nativeRef, boolean isFactory);

        @Override
        public void setSlope(boolean isFactory, float slope)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setSlope(this.nativeRef, isFactory, slope);
        }
        private native void native_setSlope(long _nativeRef, boolean isFactory, float slope);

        @Override
        public int getOffset(boolean isFactory)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getOffset(this.nativeRef, isFactory);
        }
        private native int native_getOffset(long _nativeRef, boolean isFactory);

        @Override
        public void setOffset(boolean isFactory, int offset)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setOffset(this.nativeRef, isFactory, offset);
        }
        private native void native_setOffset(long _nativeRef, boolean isFactory, int offset);

        @Override
        public byte[] getMemory()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The byte array comes straight from the native call; the proxy keeps no copy of it.
            return native_getMemory(this.nativeRef);
        }
        private native byte[] native_getMemory(long _nativeRef);

        @Override
        public void addListener(KiloListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The listener object itself goes to native code, and the proxy keeps no Java-side
            // record of it.
            native_addListener(this.nativeRef, listener);
        }
        private native void native_addListener(long _nativeRef, KiloListener listener);

        @Override
        public void removeListener(KiloListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeListener(this.nativeRef, listener);
        }
        private native void native_removeListener(long _nativeRef, KiloListener listener);

        @Override
        public void refresh(boolean currentFirst)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_refresh(this.nativeRef, currentFirst);
        }
        private native void native_refresh(long _nativeRef, boolean currentFirst);

        @Override
        public void calibrate()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_calibrate(this.nativeRef);
        }
        private native void native_calibrate(long _nativeRef);

        @Override
        public void save()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_save(this.nativeRef);
        }
        private native void native_save(long _nativeRef);
    }
}
