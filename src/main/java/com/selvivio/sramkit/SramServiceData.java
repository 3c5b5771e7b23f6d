/*
 * Immutable value returned by SramDevice.parseSramData and SramDevice.getSramData: seven fields
 * set once by the public constructor, read through getters and printed by toString.
 */
package com.selvivio.sramkit;

public final class SramServiceData {
    /**
     * The fields are package-private, so code in com.selvivio.sramkit can read them directly, and
     * final, so nothing can change them after construction.
     */
    final boolean hasResponse;

    final int serialNumber;

    final short modelId;

    final short dalnelinModelCode;

    final boolean dfuModeActive;

    final int appRevision;

    final boolean bridgeDevice;

    public SramServiceData(
        boolean hasResponse,
        int serialNumber,
        short modelId,
        short dalnelinModelCode,
        boolean dfuModeActive,
        int appRevision,
        boolean bridgeDevice) {
        this.hasResponse = hasResponse;
        this.serialNumber = serialNumber;
        this.modelId = modelId;
        this.dalnelinModelCode = dalnelinModelCode;
        this.dfuModeActive = dfuModeActive;
        this.appRevision = appRevision;
        this.bridgeDevice = bridgeDevice;
    }

    public boolean getHasResponse() {
        return hasResponse;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public short getModelId() {
        return modelId;
    }

    public short getDalnelinModelCode() {
        return dalnelinModelCode;
    }

    public boolean getDfuModeActive() {
        return dfuModeActive;
    }

    public int getAppRevision() {
        return appRevision;
    }

    public boolean getBridgeDevice() {
        return bridgeDevice;
    }

    /**
     * Prints the fields in declaration order with no spaces, e.g.
     * SramServiceData{hasResponse=true,serialNumber=12,modelId=3,...}. There is no equals or
     * hashCode, so two instances with the same values still compare unequal.
     */
    @Override
    public String toString() {
        return "SramServiceData" + "{" +
            "hasResponse=" + this.hasResponse + "," +
            "serialNumber=" + this.serialNumber + "," +
            "modelId=" + this.modelId + "," +
            "dalnelinModelCode=" + this.dalnelinModelCode + "," +
            "dfuModeActive=" + this.dfuModeActive + "," +
            "appRevision=" + this.appRevision + "," +
            "bridgeDevice=" + this.bridgeDevice +
            "}";
    }
}
