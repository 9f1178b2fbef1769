/*
 * Defines the app's C2D_MESSAGE permission name as a constant that code can use.
 */
package com.quavolia.liveclub;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quavolia.liveclub.permission.C2D_MESSAGE";
    }
}
