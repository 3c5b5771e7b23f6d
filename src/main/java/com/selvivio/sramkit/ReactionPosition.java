/*
 * Four position values with no fields or behaviour beyond their declaration order.
 */
package com.selvivio.sramkit;

public enum ReactionPosition {
    FD,
    RD_0,
    RD_1,
    SP;
}
