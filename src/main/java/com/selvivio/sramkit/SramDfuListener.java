package com.selvivio.sramkit;

public abstract class SramDfuListener {
    /**
     * Progress is bytesSent over bytesTotal, for example 2048 of 8192 is 25%.
     */
    public abstract void onProgress(SramDevice device, int part, int bytesSent, int bytesTotal);

    public abstract void onSuccess(SramDevice device);

    public abstract void onError(SramDevice device, String message);
}
