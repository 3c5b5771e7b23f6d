/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.dalnelin.qalvinble;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalnelin.qalvinble.permission.C2D_MESSAGE";
    }
}
