package com.selvivio.sramkit;

/**
 * MTB type of used trail.
 */
public enum MtbType {
    /**
     * Declaration order fixes ordinal(), so inserting or reordering values changes those numbers.
     */
    XC,

    ENDURO,

    DH;
}
