package net.miridor.miridorCheckin.data.bean.ui;

import net.miridor.miridorCheckin.data.bean.common.WifiCharacteristics;

/**
 * One row of the Wi-Fi list: the network's characteristics and whether its Internet test is
 * running.
 */
public class WifiListItem {

    private final WifiCharacteristics characteristics;
    private boolean testing;

    public WifiListItem(WifiCharacteristics characteristics) {
        this.characteristics = characteristics;
        this.testing = false;
    }

    public WifiCharacteristics getCharacteristics() {
        return characteristics;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }
}
