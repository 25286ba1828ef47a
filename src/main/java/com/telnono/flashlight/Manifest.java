/*
 * Holds the app's own permission name strings as compile-time constants in the nested permission
 * class, so other code can refer to them by field.
 */
package com.telnono.flashlight;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="com.telnono.flashlight.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.telnono.flashlight.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.telnono.flashlight.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
