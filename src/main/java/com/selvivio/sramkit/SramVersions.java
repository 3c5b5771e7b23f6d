/*
 * Immutable set of six int version fields, filled once by the public constructor and returned from
 * getVersions on SramDevice and SramComponent. It has getters and toString but no equals or
 * hashCode, so instances compare by identity.
 */
package com.selvivio.sramkit;

public final class SramVersions {
    /**
     * Package-private final fields: code inside com.selvivio.sramkit can read them directly, and
     * nothing can change them afterwards.
     */
    final int versionsTVersion;

    final int app;

    final int bootloader;

    final int softdeviceNum;

    final int softdeviceVer;

    final int hardware;

    public SramVersions(
        int versionsTVersion,
        int app,
        int bootloader,
        int softdeviceNum,
        int softdeviceVer,
        int hardware) {
        this.versionsTVersion = versionsTVersion;
        this.app = app;
        this.bootloader = bootloader;
        this.softdeviceNum = softdeviceNum;
        this.softdeviceVer = softdeviceVer;
        this.hardware = hardware;
    }

    public int getVersionsTVersion() {
        return versionsTVersion;
    }

    public int getApp() {
        return app;
    }

    public int getBootloader() {
        return bootloader;
    }

    public int getSoftdeviceNum() {
        return softdeviceNum;
    }

    public int getSoftdeviceVer() {
        return softdeviceVer;
    }

    public int getHardware() {
        return hardware;
    }

    /**
     * Lists the fields in declaration order as bare ints, e.g.
     * SramVersions{versionsTVersion=1,app=258,...}; no version formatting is applied here.
     */
    @Override
    public String toString() {
        return "SramVersions" + "{" +
            "versionsTVersion=" + this.versionsTVersion + "," +
            "app=" + this.app + "," +
            "bootloader=" + this.bootloader + "," +
            "softdeviceNum=" + this.softdeviceNum + "," +
            "softdeviceVer=" + this.softdeviceVer + "," +
            "hardware=" + this.hardware +
            "}";
    }
}
