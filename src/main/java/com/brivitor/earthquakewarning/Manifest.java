/*
 * Holds the custom permission name used for JPush message delivery.
 */
package com.brivitor.earthquakewarning;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.brivitor.earthquakewarning.permission.JPUSH_MESSAGE";
    }
}
