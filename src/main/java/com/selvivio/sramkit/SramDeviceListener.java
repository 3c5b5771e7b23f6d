/*
 * Two callbacks, each given the SramDevice whose connection state changed.
 */
package com.selvivio.sramkit;

public abstract class SramDeviceListener {
    public abstract void onConnect(SramDevice device);

    public abstract void onDisconnect(SramDevice device);
}
