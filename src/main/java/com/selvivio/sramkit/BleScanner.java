package com.selvivio.sramkit;

/**
 * Abstract scanner, used to search for and lookup Devices. Each platform returns an
 * appropriate implementation
 **/
public abstract class BleScanner {
    /**
     * No native proxy is declared here, so every method must come from a platform subclass.
     */
    public abstract void addListener(BleScannerListener listener);

    public abstract void removeListener(BleScannerListener listener);

    public abstract FwManager createFwManager();

    public abstract KsManager createKsManager();

    public abstract SramDfuController createDfuController();

    public abstract Logger getLogger();

    public abstract BleTimer createTimer();

    public abstract void reset();

    public abstract boolean start(String uuidTypes);

    public abstract boolean stop();

    public abstract boolean scanning();
}
