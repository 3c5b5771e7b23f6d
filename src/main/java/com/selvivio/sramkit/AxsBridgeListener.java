/*
 * Declares callbacks for the AxsBridge settings: each Read callback delivers a success flag with
 * the value read, each Set callback only a success flag, and onSrambond a success flag with a
 * message. Every callback takes the SramDevice concerned first.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;

/**
 * A listener for reconfiguration callbacks.
 */
public abstract class AxsBridgeListener {
    public abstract void onEnhancedModeProtoRead(SramDevice device, boolean success, EnhancedModeConfig enhancedMode);

    public abstract void onEnhancedModeProtoSet(SramDevice device, boolean success);

    public abstract void onMultishiftProtoRead(SramDevice device, boolean success, MultishiftConfig multishift);

    public abstract void onMultishiftProtoSet(SramDevice device, boolean success);

    /**
     * No callback is declared for the list setters setAllMultishiftsProto and
     * setAllReactionsProto.
     */
    public abstract void onAllMultishiftsProtoRead(SramDevice device, boolean success,
            ArrayList<MultishiftConfig> multishifts);

    public abstract void onReactionProtoRead(SramDevice device, boolean success, ReactionConfig reaction);

    public abstract void onReactionProtoSet(SramDevice device, boolean success);

    public abstract void onAllReactionsProtoRead(SramDevice device, boolean success,
            ArrayList<ReactionConfig> reactions);

    public abstract void onSpdProtoRead(SramDevice device, boolean success, boolean hasSpd, boolean spd);

    public abstract void onSpdProtoSet(SramDevice device, boolean success);

    public abstract void onSrambond(SramDevice device, boolean success, String message);
}
