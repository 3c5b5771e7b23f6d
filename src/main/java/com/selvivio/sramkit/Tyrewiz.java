/*
 * Declares the Java side of a tyre-pressure device whose behaviour lives in native code. In
 * CppProxy, the concrete form shown, each instance method checks that the handle is not yet
 * destroyed, then forwards it with its arguments to a matching native_ method. Static helpers for
 * unit conversion, suggested pressure and pairing codes delegate to static natives on CppProxy and
 * need no instance. Callers register TyrewizListener objects with addListener and drop them with
 * removeListener, and each listener is passed through to native code.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Tyrewiz {
    public abstract SramDevice getDevice();

    public abstract SramComponent getSuper();

    /** Device name */
    public abstract void setName(String name);

    /** Add listener */
    public abstract void addListener(TyrewizListener listener);

    /** Remove listener */
    public abstract void removeListener(TyrewizListener listener);

    /** Refresh characteristics */
    public abstract void refresh(boolean request);

    /** Update config */
    public abstract void setConfig(TwWheel wheel, int low_pressure, int high_pressure);

    /** Update calibration */
    public abstract void setCalibration(ArrayList<Float> calibration);

    /** Update reference pressure */
    public abstract void setReferencePressure(int pressure);

    /**
     * Returns a TwWheel, and the two getters below return ints, matching the types setConfig
     * accepts; whether they reflect a recent setConfig is decided natively.
     */
    public abstract TwWheel getWheel();

    public abstract int getLowPressure();

    public abstract int getHighPressure();

    /** Tare */
    public abstract void tare();

    /** mBar to PSI */
    public static float mbarToPsi(int pressure) {
        // Each mBar converter takes an int and returns a float, and each reverse converter takes a
        // float and returns an int; the float-to-int step is done natively, so a round trip is not
        // guaranteed to return the start value.
        return CppProxy.mbarToPsi(pressure);
    }

    /** PSI to mBar */
    public static int psiToMbar(float pressure) {
        return CppProxy.psiToMbar(pressure);
    }

    /** mBar to kPa */
    public static float mbarToKpa(int pressure) {
        return CppProxy.mbarToKpa(pressure);
    }

    /** kPa to mBar */
    public static int kpaToMbar(float pressure) {
        return CppProxy.kpaToMbar(pressure);
    }

    /** mBar to bar */
    public static float mbarToBar(int pressure) {
        return CppProxy.mbarToBar(pressure);
    }

    /** bar to mBar */
    public static int barToMbar(float pressure) {
        return CppProxy.barToMbar(pressure);
    }

    /** kg to lbs */
    public static float kgToLbs(float weight) {
        // Weight converters stay float in both directions, unlike the pressure ones.
        return CppProxy.kgToLbs(weight);
    }

    /** lbs to kg */
    public static float lbsToKg(float weight) {
        return CppProxy.lbsToKg(weight);
    }

    /** Calculate suggested pressure based on rider weight and Bike/Ride type */
    public static SuggestedPressure suggestedPressure(float riderWeight, RideType rideType, Bike bike) {
        // Weight, RideType and Bike go straight to native code with no Java-side range or null
        // checks; the result packs front and rear low/high values into one SuggestedPressure.
        return CppProxy.suggestedPressure(riderWeight, rideType, bike);
    }

    /** Generate pairing code */
    public static String pairCode(Tyrewiz tw1, Tyrewiz tw2) {
        // Both pairCode and deviceCode take two device objects and return a natively built String;
        // nothing here checks that the two differ or are non-null.
        return CppProxy.pairCode(tw1, tw2);
    }

    /** Generate device code */
    public static String deviceCode(Tyrewiz tw1, Tyrewiz tw2) {
        return CppProxy.deviceCode(tw1, tw2);
    }

    /**
     * Identifiers in textual UUID form for the service and its characteristics, each a literal
     * usable as a compile-time constant.
     */
    public static final String SERVICE_UUID = "80fa0001-5f69-4b3a-06ea-1472ce012c9c";

    public static final String CONFIG_UUID = "80fa0003-5f69-4b3a-06ea-1472ce012c9c";

    public static final String CALIBRATION_UUID = "80fa0004-5f69-4b3a-06ea-1472ce012c9c";

    public static final String REFERENCE_PRESSURE_UUID = "80fa0005-5f69-4b3a-06ea-1472ce012c9c";

    public static final String PRESSURE_UUID = "80fa0002-5f69-4b3a-06ea-1472ce012c9c";

    public static final String BATTERY_STATUS_UUID = "80fa0006-5f69-4b3a-06ea-1472ce012c9c";

    public static final String NAME_UUID = "80fa0007-5f69-4b3a-06ea-1472ce012c9c";

    /**
     * Binds the abstract API to a native object; the handle is never zero once built, and the
     * destroyed flag makes release happen at most once.
     */
    private static final class CppProxy extends Tyrewiz
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle would mean no native object, so rejecting it here lets every later
            // native call pass nativeRef without checking it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void _djinni_private_destroy()
        {
            // getAndSet flips the flag atomically, so if finalize races an explicit destroy, only
            // the caller that sees false frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Releases the native object at garbage collection when the owner never destroyed it;
            // the flag stops a second free.
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public SramDevice getDevice()
        {
            // This guard runs only when the JVM has assertions enabled; the same check precedes
            // every instance method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDevice(this.nativeRef);
        }
        private native SramDevice native_getDevice(long _nativeRef);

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
        public void addListener(TyrewizListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_addListener(this.nativeRef, listener);
        }
        private native void native_addListener(long _nativeRef, TyrewizListener listener);

        @Override
        public void removeListener(TyrewizListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeListener(this.nativeRef, listener);
        }
        private native void native_removeListener(long _nativeRef, TyrewizListener listener);

        @Override
        public void refresh(boolean request)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_refresh(this.nativeRef, request);
        }
        private native void native_refresh(long _nativeRef, boolean request);

        @Override
        public void setConfig(TwWheel wheel, int low_pressure, int high_pressure)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Wheel, low and high go to native code as given; nothing here checks that low is
            // below high or that wheel is not UNKNOWN.
            native_setConfig(this.nativeRef, wheel, low_pressure, high_pressure);
        }
        private native void native_setConfig(long _nativeRef, TwWheel wheel, int low_pressure, int high_pressure);

        @Override
        public void setCalibration(ArrayList<Float> calibration)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boxed Float list is handed over whole; its expected length and order are not
            // checked in Java.
            native_setCalibration(this.nativeRef, calibration);
        }
        private native void native_setCalibration(long _nativeRef, ArrayList<Float> calibration);

        @Override
        public void setReferencePressure(int pressure)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setReferencePressure(this.nativeRef, pressure);
        }
        private native void native_setReferencePressure(long _nativeRef, int pressure);

        @Override
        public TwWheel getWheel()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getWheel(this.nativeRef);
        }
        private native TwWheel native_getWheel(long _nativeRef);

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

        /**
         * Static natives take no handle, which is why the outer static helpers can call them
         * without an instance.
         */
        public static native float mbarToPsi(int pressure);

        public static native int psiToMbar(float pressure);

        public static native float mbarToKpa(int pressure);

        public static native int kpaToMbar(float pressure);

        public static native float mbarToBar(int pressure);

        public static native int barToMbar(float pressure);

        public static native float kgToLbs(float weight);

        public static native float lbsToKg(float weight);

        public static native SuggestedPressure suggestedPressure(float riderWeight,
                                                                 RideType rideType,
                                                                 Bike bike);

        public static native String pairCode(Tyrewiz tw1, Tyrewiz tw2);

        public static native String deviceCode(Tyrewiz tw1, Tyrewiz tw2);

        /**
         * Frees the native object behind nativeRef; reached only through _djinni_private_destroy.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
