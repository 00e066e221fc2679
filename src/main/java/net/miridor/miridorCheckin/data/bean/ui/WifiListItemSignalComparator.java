package net.miridor.miridorCheckin.data.bean.ui;

import java.util.Comparator;

/**
 * Orders the Wi-Fi list by signal, strongest first, then by network name and MAC. Two items
 * compare equal only when all three match, so a TreeSet keeps every access point.
 */
public class WifiListItemSignalComparator implements Comparator<WifiListItem> {

    @Override
    public int compare(WifiListItem first, WifiListItem second) {
        Float firstSignal = first.getCharacteristics().getSignalLevel();
        Float secondSignal = second.getCharacteristics().getSignalLevel();
        int result = Float.compare(secondSignal == null ? 0f : secondSignal, firstSignal == null ? 0f : firstSignal);
        if (result == 0) {
            result = compareText(first.getCharacteristics().getNetworkName(), second.getCharacteristics().getNetworkName());
        }
        if (result == 0) {
            result = compareText(first.getCharacteristics().getMac(), second.getCharacteristics().getMac());
        }
        return result;
    }

    private static int compareText(String first, String second) {
        if (first == null) {
            return second == null ? 0 : 1;
        }
        return second == null ? -1 : first.compareToIgnoreCase(second);
    }
}
