/*
 * Abstract store for device key bytes, addressed by the pair of model id and serial together.
 */
package com.selvivio.sramkit;

public abstract class KsManager {
    public abstract void saveDeviceKey(short modelId, int serial, byte[] keyData);

    public abstract byte[] loadDeviceKey(short modelId, int serial);

    public abstract void deleteDeviceKey(short modelId, int serial);

}
