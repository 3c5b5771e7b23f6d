/*
 * Abstract contract for firmware queries that take a server string (the three constants supply
 * values for it) and a model id. Every request method returns void, so results can only reach
 * callers through registered FwManagerListener instances, and cancel stops outstanding work.
 */
package com.selvivio.sramkit;

public abstract class FwManager {
    public static final String SERVER_URL = "https://fw.example";
    public static final String STAGE_SERVER_URL = "https://fw-stage.example";
    public static final String DEV_SERVER_URL = "https://fw-dev.example";


    public abstract void setAuthToken(String token);

    public abstract void setLimit(int limit);

    public abstract void addListener(FwManagerListener listener);

    public abstract void removeListener(FwManagerListener listener);

    public abstract void requestUpdateAvailable(String server, short modelId, String firmwareVersion);

    public abstract void requestList(String server, short modelId);

    public abstract void cancel();

}
