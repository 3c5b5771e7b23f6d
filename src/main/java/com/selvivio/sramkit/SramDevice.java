/*
 * Defines the Java face of a Bluetooth LE device: public UUID strings for the services and
 * characteristics it uses, and abstract operations for connecting, listener registration, identity
 * and version queries, name and timeout setting, and DFU steps. Static helpers convert revisions,
 * versions, service data, device keys and command strings without any device instance. The private
 * CppProxy implements each instance method by asserting it is not destroyed and forwarding its
 * nativeRef and arguments to a same-named native method. It returns the native result unchanged,
 * and the handle and destroyed flag are the only state it keeps.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SramDevice {
    // Device Information Service
    public static final String DEVICE_INFORMATION_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    /**
     * Like DEVICE_INFORMATION_UUID above, this and the constants through OLD_APP_VER_UUID use the
     * Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb, so only the first group tells
     * them apart.
     */
    public static final String MANUFACTURER_NAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";

    public static final String MODEL_NUMBER_UUID = "00002a24-0000-1000-8000-00805f9b34fb";

    public static final String HARDWARE_REVISION_UUID = "00002a27-0000-1000-8000-00805f9b34fb";

    public static final String SOFTWARE_REVISION_UUID = "00002a28-0000-1000-8000-00805f9b34fb";

    public static final String FIRMWARE_REVISION_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

    // BLE Information Service
    public static final String BLE_UUID = "00001800-0000-1000-8000-00805f9b34fb";

    public static final String NAME_UUID = "00002a00-0000-1000-8000-00805f9b34fb";

    // SRAM Information Service (UUIDs)
    public static final String SRAM_UUID = "0000fe51-0000-1000-8000-00805f9b34fb";

    public static final String OLD_SERIAL_NUMBER_UUID = "0000fe54-0000-1000-8000-00805f9b34fb";

    public static final String OLD_MODEL_ID_UUID = "0000fe56-0000-1000-8000-00805f9b34fb";

    public static final String OLD_BOOTLOADER_UUID = "0000fe57-0000-1000-8000-00805f9b34fb";

    public static final String OLD_APP_VER_UUID = "0000fe58-0000-1000-8000-00805f9b34fb";

    /**
     * These four reuse the fe54, fe56, fe57 and fe58 codes of the OLD_ constants above, but under
     * the 90aa-4c7c-b036-1e01fb8eb7ee base instead of the Bluetooth one. Code that matches
     * characteristics must compare the whole string, not just that code.
     */
    public static final String SERIAL_NUMBER_UUID = "d905fe54-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String MODEL_ID_UUID = "d905fe56-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String BOOTLOADER_UUID = "d905fe57-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String APP_VER_UUID = "d905fe58-90aa-4c7c-b036-1e01fb8eb7ee";

    // SRAM Graph Service (UUIDs)
    public static final String GRAPH_UUID = "d9050001-90aa-4c7c-b036-1e01fb8eb7ee";

    /**
     * STATIC_UUID and DYNAMIC_UUID follow GRAPH_UUID in sequence (0002 and 0003 after 0001) under
     * the same base as the newer information constants.
     */
    public static final String STATIC_UUID = "d9050002-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String DYNAMIC_UUID = "d9050003-90aa-4c7c-b036-1e01fb8eb7ee";

    /**
     * Listeners added here are SramDeviceListener callbacks. The proxy hands both add and remove
     * to native code, so whether a duplicate add or an unknown remove matters is decided there.
     */
    abstract public void addListener(SramDeviceListener listener);
    abstract public void connect();
    abstract public void disconnect();
    abstract public void enterDfu();
    /**
     * Overloads rather than overrides Object.equals(Object). CppProxy does not override the
     * latter, so HashMap keys, List.contains and similar collection checks compare proxies by
     * identity and never reach this method.
     */
    abstract public boolean equals(BleDevice other);
    abstract public void removeListener(SramDeviceListener listener);
    abstract public void log(String message);
    abstract public BleDevice getBleDevice();
    abstract public SramServiceData getSramData();
    abstract public String getName();
    abstract public int getSerialNumber();
    abstract public String getSerial();
    abstract public short getModelId();
    abstract public SramVersions getVersions();
    abstract public BatteryStatus getBattery();
    abstract public String getDeviceKey();
    /**
     * Returns the ArrayList produced by the native call without copying or wrapping it in Java.
     */
    abstract public ArrayList<SramComponent> getComponents();
    abstract public String getAppVersion();
    abstract public String getGroupName();
    abstract public void setTimeout(int timeout);
    abstract public void setName(String name);
    /**
     * startDfu returns a SramDfuController that native code builds from the firmware file and
     * listener. continueDfu, finishDfu and abortDfu take no controller and act through the
     * device's own handle.
     */
    abstract public SramDfuController startDfu(FwFile file, SramDfuListener listener);
    abstract public void continueDfu();
    abstract public void finishDfu();
    abstract public void abortDfu();

    /**
     * The static helpers need no device instance or handle; each one passes its argument straight
     * to a static method: the Java core's (SramDeviceCore) where it has one, else native.
     */
    public static int revFromString(String revCode)
    {
        // Of the six helpers, revFromString, buildDeviceKey and convertDevcommCmd reach the static
        // natives in CppProxy. stringFromRev, parseSramData and parseSemanticVersion call
        // SramDeviceCore instead, so a change to one of those three belongs in that class.
        return CppProxy.revFromString(revCode);
    }
    public static String stringFromRev(int rev)
    {
        return SramDeviceCore.revisionText(rev);
    }
    public static SramServiceData parseSramData(BleDevice device)
    {
        return SramDeviceCore.parseServiceData(device);
    }
    public static String parseSemanticVersion(int version)
    {
        return SramDeviceCore.semanticVersion(version);
    }
    public static String buildDeviceKey(int modelId, int serialNumber)
    {
        // modelId is taken as an int though getModelId returns a short, so a short passes by
        // implicit widening with its sign kept; a model id of -2 arrives as -2, not 65534.
        return CppProxy.buildDeviceKey(modelId, serialNumber);
    }
    public static byte[] convertDevcommCmd(String cmd)
    {
        // Returns the byte array produced natively for the command text; nothing in Java checks
        // its length or for null.
        return CppProxy.convertDevcommCmd(cmd);
    }

    private static final class CppProxy extends SramDevice
    {
        /**
         * Non-zero native handle passed as the first argument to every instance native below; it
         * is final, so one proxy always refers to one native object.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        // Releases the native object at most once; also called from finalize().
        public void _djinni_private_destroy()
        {
            // The flag is set before nativeDestroy runs, so the asserts in the other methods
            // already fail while the release is still in progress.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * native_equals receives the handle and the BleDevice, so the comparison rule lives in
         * native code; a null other is passed through unchecked.
         */
        @Override
        public boolean equals(BleDevice other)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_equals(this.nativeRef, other);
        }
        private native boolean native_equals(long _nativeRef, BleDevice other);

        @Override
        public BleDevice getBleDevice()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBleDevice(this.nativeRef);
        }
        private native BleDevice native_getBleDevice(long _nativeRef);

        @Override
        public String getName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getName(this.nativeRef);
        }
        private native String native_getName(long _nativeRef);

        @Override
        public SramServiceData getSramData()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSramData(this.nativeRef);
        }
        private native SramServiceData native_getSramData(long _nativeRef);

        @Override
        public int getSerialNumber()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSerialNumber(this.nativeRef);
        }
        private native int native_getSerialNumber(long _nativeRef);

        @Override
        public String getSerial()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSerial(this.nativeRef);
        }
        private native String native_getSerial(long _nativeRef);

        @Override
        public short getModelId()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getModelId(this.nativeRef);
        }
        private native short native_getModelId(long _nativeRef);

        @Override
        public SramVersions getVersions()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getVersions(this.nativeRef);
        }
        private native SramVersions native_getVersions(long _nativeRef);

        @Override
        public BatteryStatus getBattery()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBattery(this.nativeRef);
        }
        private native BatteryStatus native_getBattery(long _nativeRef);

        @Override
        public ArrayList<SramComponent> getComponents()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getComponents(this.nativeRef);
        }
        private native ArrayList<SramComponent> native_getComponents(long _nativeRef);

        @Override
        public String getDeviceKey()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDeviceKey(this.nativeRef);
        }
        private native String native_getDeviceKey(long _nativeRef);

        @Override
        public String getAppVersion()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAppVersion(this.nativeRef);
        }
        private native String native_getAppVersion(long _nativeRef);

        @Override
        public String getGroupName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getGroupName(this.nativeRef);
        }
        private native String native_getGroupName(long _nativeRef);

        /**
         * The timeout value goes to native code unchanged; Java checks neither its unit nor its
         * range, so zero or negative values pass through.
         */
        @Override
        public void setTimeout(int timeout)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setTimeout(this.nativeRef, timeout);
        }
        private native void native_setTimeout(long _nativeRef, int timeout);

        @Override
        public void setName(String name)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setName(this.nativeRef, name);
        }
        private native void native_setName(long _nativeRef, String name);

        @Override
        public void addListener(SramDeviceListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_addListener(this.nativeRef, listener);
        }
        private native void native_addListener(long _nativeRef, SramDeviceListener listener);

        @Override
        public void removeListener(SramDeviceListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeListener(this.nativeRef, listener);
        }
        private native void native_removeListener(long _nativeRef, SramDeviceListener listener);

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
        public void log(String msg)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_log(this.nativeRef, msg);
        }
        private native void native_log(long _nativeRef, String msg);

        @Override
        public void enterDfu()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_enterDfu(this.nativeRef);
        }
        private native void native_enterDfu(long _nativeRef);

        /**
         * The controller returned is whatever native_startDfu builds; this method adds only the
         * destroyed-state assertion.
         */
        @Override
        public SramDfuController startDfu(FwFile file, SramDfuListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_startDfu(this.nativeRef, file, listener);
        }
        private native SramDfuController native_startDfu(long _nativeRef, FwFile file, SramDfuListener listener);

        @Override
        public void continueDfu()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_continueDfu(this.nativeRef);
        }
        private native void native_continueDfu(long _nativeRef);

        @Override
        public void finishDfu()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_finishDfu(this.nativeRef);
        }
        private native void native_finishDfu(long _nativeRef);

        @Override
        public void abortDfu()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_abortDfu(this.nativeRef);
        }
        private native void native_abortDfu(long _nativeRef);

        /**
         * These static natives carry no nativeRef because they act on no device. They are public,
         * so SramDevice's static helpers can call them without an instance.
         */
        public static native int revFromString(String revCode);
        public static native String stringFromRev(int rev);
        public static native SramServiceData parseSramData(BleDevice device);
        public static native String parseSemanticVersion(int version);
        public static native String buildDeviceKey(int modelId, int serialNumber);
        public static native byte[] convertDevcommCmd(String cmd);

        private native void nativeDestroy(long nativeRef);

        /**
         * Private constructor: a zero handle throws RuntimeException, so every proxy that exists
         * holds a non-zero nativeRef.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
    }
}
