/*
 * Abstract Java API for a natively implemented pressure device, together with static
 * unit-conversion, pressure-suggestion and code helpers that all delegate to static natives on
 * CppProxy. Instance methods write and read the device configuration, trigger tare and refresh,
 * and register KnowPressureListener callbacks. CppProxy forwards each instance call to a native
 * method with its handle first and releases that handle at most once.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class KnowPressure {
    
    /**
     * All seven UUIDs share one tail and differ only in the first group, which runs 0001 through
     * 0007, tying the service and its characteristics into one family.
     */
    public static final String SERVICE_UUID = "80fa0001-5f69-4b3a-06ea-1472ce012c9c";
    
    public static final String PRESSURE_UUID = "80fa0002-5f69-4b3a-06ea-1472ce012c9c";
    
    public static final String CONFIG_UUID = "80fa0003-5f69-4b3a-06ea-1472ce012c9c";
    
    public static final String CALIBRATION_UUID = "80fa0004-5f69-4b3a-06ea-1472ce012c9c";
    
    public static final String REFERENCE_PRESSURE_UUID = "80fa0005-5f69-4b3a-06ea-1472ce012c9c";
    
    public static final String BATTERY_STATUS_UUID = "80fa0006-5f69-4b3a-06ea-1472ce012c9c";
    
    public static final String NAME_UUID = "80fa0007-5f69-4b3a-06ea-1472ce012c9c";

    /**
     * The public static helpers let callers reach the private proxy's natives without any
     * KnowPressure instance; each one is a single forwarding call.
     */
    public static float mbarToPsi(int mbar) {
        return CppProxy.mbarToPsi(mbar);
    }

    /**
     * The millibar side is always an int. Converting psi, kPa or bar to mbar therefore cannot
     * return a fraction of a millibar, and a round trip may not give back the starting float.
     */
    public static int psiToMbar(float psi) {
        return CppProxy.psiToMbar(psi);
    }

    public static float mbarToKpa(int mbar) {
        return CppProxy.mbarToKpa(mbar);
    }

    public static int kpaToMbar(float kpa) {
        return CppProxy.kpaToMbar(kpa);
    }

    public static float mbarToBar(int mbar) {
        return CppProxy.mbarToBar(mbar);
    }

    public static int barToMbar(float bar) {
        return CppProxy.barToMbar(bar);
    }

    /**
     * The weight converters work in float in both directions, unlike the pressure ones.
     */
    public static float kgToLbs(float kg) {
        return CppProxy.kgToLbs(kg);
    }

    public static float lbsToKg(float lbs) {
        return CppProxy.lbsToKg(lbs);
    }

    /**
     * Rider weight must be in kilograms, so a weight in pounds goes through lbsToKg first;
     * RideType and Bike are passed to native code as given.
     */
    public static SuggestedPressure suggestedPressure(float weightKg, RideType rideType, Bike b) {
        return CppProxy.suggestedPressure(weightKg, rideType, b);
    }

    /**
     * pairCode and deviceCode both take two KnowPressure objects in the order f, r. Swapping the
     * arguments hands different objects to each native parameter.
     */
    public static String pairCode(KnowPressure f, KnowPressure r) {
        return CppProxy.pairCode(f, r);
    }

    public static String deviceCode(KnowPressure f, KnowPressure r) {
        return CppProxy.deviceCode(f, r);
    }

    /**
     * As in Kilo, CppProxy takes both results straight from native calls.
     */
    public abstract SramDevice getDevice();

    public abstract SramComponent getSuper();

    public abstract void setName(String name);

    public abstract void addListener(KnowPressureListener listener);

    public abstract void removeListener(KnowPressureListener listener);

    public abstract void refresh(boolean currentFirst);

    /**
     * setConfig writes the wheel and both limits in one call, while getWheel, getLowPressure and
     * getHighPressure read them back separately. KnowPressureListener.onConfigUpdated reports the
     * same triple, and KpAlarm LOW and HIGH are described against these limits.
     */
    public abstract void setConfig(KpWheel w, int low, int high);

    /**
     * The calibration goes over as one ArrayList<Float>, the same shape that onCalibrationUpdated
     * delivers.
     */
    public abstract void setCalibration(ArrayList<Float> calibration);

    public abstract void setReferencePressure(int mbar);

    public abstract KpWheel getWheel();

    public abstract int getLowPressure();

    public abstract int getHighPressure();

    /**
     * tare returns nothing, so any resulting change can only show up through listener callbacks or
     * later reads.
     */
    public abstract void tare();

    /**
     * Private proxy that lets a native object act as a KnowPressure; it also holds the static
     * natives behind the public static helpers.
     */
    private static final class CppProxy extends KnowPressure
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero means every instance native call gets a nonzero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // The atomic getAndSet lets only the first of an explicit destroy and finalize, or of
            // two racing threads, reach nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Finalization releases the native object for a proxy that was never destroyed explicitly,
         * and the flag prevents a second release.
         */
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }
        /**
         * These static natives take no handle, so they need no proxy instance. The native library
         * must still be loaded before first use, or the JVM throws UnsatisfiedLinkError.
         */
        public static native float mbarToPsi(int mbar);
        public static native int psiToMbar(float psi);
        public static native float mbarToKpa(int mbar);
        public static native int kpaToMbar(float kpa);
        public static native float mbarToBar(int mbar);
        public static native int barToMbar(float bar);
        public static native float kgToLbs(float kg);
        public static native float lbsToKg(float lbs);
        public static native SuggestedPressure suggestedPressure(float weightKg, RideType rideType, Bike b);
        public static native String pairCode(KnowPressure f, KnowPressure r);
        public static native String deviceCode(KnowPressure f, KnowPressure r);

        @SuppressWarnings("deprecation")
        @Override
        public SramDevice getDevice()
        {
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
        public void setName(String name)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setName(this.nativeRef, name);
        }
        private native void native_setName(long _nativeRef, String name);

        @Override
        public void addListener(KnowPressureListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_addListener(this.nativeRef, listener);
        }
        private native void native_addListener(long _nativeRef, KnowPressureListener listener);

        @Override
        public void removeListener(KnowPressureListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeListener(this.nativeRef, listener);
        }
        private native void native_removeListener(long _nativeRef, KnowPressureListener listener);

        @Override
        public void refresh(boolean currentFirst)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_refresh(this.nativeRef, currentFirst);
        }
        private native void native_refresh(long _nativeRef, boolean currentFirst);

        @Override
        public void setConfig(KpWheel w, int low, int high)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The wheel and both limits pass through unchecked, including a null wheel or a low
            // value above the high one.
            native_setConfig(this.nativeRef, w, low, high);
        }
        private native void native_setConfig(long _nativeRef, KpWheel w, int low, int high);

        @Override
        public void setCalibration(ArrayList<Float> calibration)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setCalibration(this.nativeRef, calibration);
        }
        private native void native_setCalibration(long _nativeRef, ArrayList<Float> calibration);

        @Override
        public void setReferencePressure(int mbar)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setReferencePressure(this.nativeRef, mbar);
        }
        private native void native_setReferencePressure(long _nativeRef, int mbar);

        @Override
        public KpWheel getWheel()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getWheel(this.nativeRef);
        }
        private native KpWheel native_getWheel(long _nativeRef);

        @Override
        public int getLowPressure()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getLowPressure(this.nativeRef);
        }
        private native int native_getLowPressure(long _nativeRef);

        @Override
        public int getHighPressure()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getHighPressure(this.nativeRef);
        }
        private native int native_getHighPressure(long _nativeRef);

        @Override
        public void tare()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_tare(this.nativeRef);
        }
        private native void native_tare(long _nativeRef);
    }
}
