/*
 * Builds the kit's objects in a chain: a BleDevice becomes an SramDevice, an SramDevice yields an
 * SramComponent, either from an explicit model id, serial number and versions or from the device
 * alone, or an SramDeviceReconnect for the start or finish of a DFU, and a component yields its
 * AxsBridge, Tyrewiz or Kilo view. uuidToName maps a uuid string to a name through native code.
 */
package com.selvivio.sramkit;

import java.util.concurrent.atomic.AtomicBoolean;

/** device factory */
public abstract class DeviceFactory {
    /**
     * Every factory method here is a static forward to the native of the same name, but for
     * getSramDevice and getKilo, which answer from the Java core; no factory instance is created.
     */
    public static SramDevice getSramDevice(BleDevice device) {
        // Each call makes a new SramDeviceCore around the given device, so two calls with one
        // BleDevice give two distinct SramDevice objects.
        return new SramDeviceCore(device);
    }

    public static SramDeviceReconnect getDfuStart(SramDevice device) {
        return CppProxy.getDfuStart(device);
    }

    public static SramDeviceReconnect getDfuFinish(SramDevice device) {
        return CppProxy.getDfuFinish(device);
    }

    /**
     * Builds a component from values the caller supplies, whereas getComponentForDevice takes only
     * the device.
     */
    public static SramComponent getComponent(SramDevice device, short modelId, int serialNumber, SramVersions versions) {
        return CppProxy.getComponent(device, modelId, serialNumber, versions);
    }

    public static SramComponent getComponentForDevice(SramDevice device) {
        return CppProxy.getComponentForDevice(device);
    }

    public static AxsBridge getAxsBridge(SramComponent component) {
        return CppProxy.getAxsBridge(component);
    }

    public static Tyrewiz getTyrewiz(SramComponent component) {
        return CppProxy.getTyrewiz(component);
    }

    public static Kilo getKilo(SramComponent component) {
        // The cast throws ClassCastException for any component that is not a KiloComponent, and a
        // null component gives a NullPointerException at the field read; no native call is made.
        return ((KiloComponent) component).kilo;
    }

    public static String uuidToName(String uuid) {
        return CppProxy.uuidToName(uuid);
    }

    /**
     * Holder for the static natives; its instance members follow the same handle pattern as the
     * other proxies, but the factory methods above call only its static methods.
     */
    private static final class CppProxy extends DeviceFactory {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void _djinni_private_destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        public static native SramDevice getSramDevice(BleDevice device);

        public static native SramDeviceReconnect getDfuStart(SramDevice device);

        public static native SramDeviceReconnect getDfuFinish(SramDevice device);

        public static native SramComponent getComponent(SramDevice device, short modelId, int serialNumber, SramVersions versions);

        public static native SramComponent getComponentForDevice(SramDevice device);

        public static native AxsBridge getAxsBridge(SramComponent component);

        public static native Tyrewiz getTyrewiz(SramComponent component);

        public static native Kilo getKilo(SramComponent component);

        public static native String uuidToName(String uuid);
    }
}
