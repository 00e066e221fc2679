package de.keyboardsurfer.mobile.app.android.widget.crouton;

/**
 * Permission name constants declared under the miridorCheckin package name.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.miridor.miridorCheckin.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="net.miridor.miridorCheckin.permission.MAPS_RECEIVE";
    }
}
