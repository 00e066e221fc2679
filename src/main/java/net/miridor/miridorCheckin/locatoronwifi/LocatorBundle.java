package net.miridor.miridorCheckin.locatoronwifi;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The place found by LocatorBasedOnWifi: the BSSIDs seen there and whether it is the place of the
 * run before.
 */
public class LocatorBundle implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<String> bssids;
    private final boolean sameLocal;

    public LocatorBundle(ArrayList<String> bssids, boolean sameLocal) {
        this.bssids = bssids;
        this.sameLocal = sameLocal;
    }

    public boolean isSameLocal() {
        return sameLocal;
    }
}
