package com.drabeza.freezone;

/**
 * Holds only string constants naming permissions.
 */
public final class Manifest {

    // Custom-defined permissions
    public static final class permission {

        /** The permission required to use Google's Cloud to Device Messaging
        Service.*/
        public static final String C2D_MESSAGE = "net.miridor.miridorCheckin.permission.C2D_MESSAGE";
    }
}
