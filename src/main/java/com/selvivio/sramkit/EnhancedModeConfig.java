/*
 * Immutable value record for enhanced mode settings, in which each setting travels with a has flag
 * telling whether it is present. All fields are final and set once in the constructor; the getters
 * and toString only read them.
 */
package com.selvivio.sramkit;

/** the enhanced mode configuration settings */
public final class EnhancedModeConfig {
    /**
     * Arguments come in flag and value pairs; when a flag is false its paired value is still
     * stored as given, and nothing here clears or checks it.
     */
    public EnhancedModeConfig(
            boolean hasEnabled,
            boolean enabled,
            boolean hasMode,
            int mode,
            boolean hasSequence,
            int sequence,
            boolean hasCompensatingSize,
            int compensatingSize) {
        this.hasEnabled = hasEnabled;
        this.enabled = enabled;
        this.hasMode = hasMode;
        this.mode = mode;
        this.hasSequence = hasSequence;
        this.sequence = sequence;
        this.hasCompensatingSize = hasCompensatingSize;
        this.compensatingSize = compensatingSize;
    }

    public boolean getHasEnabled() {
        return hasEnabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getHasMode() {
        return hasMode;
    }

    public int getMode() {
        return mode;
    }

    public boolean getHasSequence() {
        return hasSequence;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean getHasCompensatingSize() {
        return hasCompensatingSize;
    }

    public int getCompensatingSize() {
        return compensatingSize;
    }

    @Override
    public String toString() {
        // Prints every field, flags included, for example hasMode=false,mode=0 when mode is absent
        // and was passed as 0.
        return "EnhancedModeConfig{" +
                "hasEnabled=" + hasEnabled +
                ",enabled=" + enabled +
                ",hasMode=" + hasMode +
                ",mode=" + mode +
                ",hasSequence=" + hasSequence +
                ",sequence=" + sequence +
                ",hasCompensatingSize=" + hasCompensatingSize +
                ",compensatingSize=" + compensatingSize +
                "}";
    }

    /**
     * Package-private and final, so code in this package can read them directly while nothing can
     * change them after construction.
     */
    final boolean hasEnabled;
    final boolean enabled;
    final boolean hasMode;
    final int mode;
    final boolean hasSequence;
    final int sequence;
    final boolean hasCompensatingSize;
    final int compensatingSize;
}
