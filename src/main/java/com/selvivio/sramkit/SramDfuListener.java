package com.selvivio.sramkit;

public abstract class SramDfuListener {
    /**
     * progress is the percent of image, the 0-based package being flashed out of images, or -1 as
     * a later image starts.
     */
    public abstract void onProgress(SramDevice device, int image, int images, int progress);

    public abstract void onSuccess(SramDevice device);

    public abstract void onError(SramDevice device, String message);
}
