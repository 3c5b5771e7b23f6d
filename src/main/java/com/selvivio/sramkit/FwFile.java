/*
 * Value object for one firmware entry: a short model id plus info, version and url strings, and a
 * second version/url pair with the bl prefix. All six fields are final and set once by the
 * constructor, the getters return them unchanged, and toString joins all six into one string.
 */
package com.selvivio.sramkit;

public final class FwFile {
    /*package*/ final short modelId;
    /*package*/ final String info;
    /*package*/ final String version;
    /*package*/ final String url;
    /*package*/ final String blVersion;
    /*package*/ final String blUrl;
    public FwFile(
            short modelId,
            String info,
            String version,
            String url,
            String blVersion,
            String blUrl) {
        // No argument is checked, so null strings are stored as given and toString prints them as
        // "null".
        this.modelId = modelId;
        this.info = info;
        this.version = version;
        this.url = url;
        this.blVersion = blVersion;
        this.blUrl = blUrl;
    }

    public short getModelId() {
        return modelId;
    }

    public String getInfo() {
        return info;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getBlVersion() {
        return blVersion;
    }

    public String getBlUrl() {
        return blUrl;
    }

    @Override
    public String toString() {
        return "FwFile{" +
                "modelId=" + modelId +
                "," + "info=" + info +
                "," + "version=" + version +
                "," + "url=" + url +
                "," + "blVersion=" + blVersion +
                "," + "blUrl=" + blUrl +
                "}";
    }
}
