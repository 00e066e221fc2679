package net.miridor.miridorCheckin.listeners;

import java.util.List;

import net.miridor.miridorCheckin.entities.Hotspot;

/**
 * Stages of a Scanner run, called on the thread that runs Scanner.start.
 */
public interface OnScannerListener {

    void onStartScanner();

    /**
     * The hotspots kept by the filter, before any of them is tested.
     */
    void onScannerResultsAvailable(List<Hotspot> availableHotspots);

    void onHotspotScanStart(Hotspot scannedHotspot);

    void onHotspotScanStop(Hotspot scannedHotspot);

    void onStartLastHotspotScan(Hotspot hotspot);

    void onStopLastHotspotScan(Hotspot hotspot);

    /**
     * Every hotspot was tested (not called when the scanner was interrupted).
     */
    void onHotspotsFinished();

    /**
     * Last call of a run; reconnectedHotspot is the network connected before the tests when the
     * scanner went back to it, else null.
     */
    void onStopScanner(Hotspot reconnectedHotspot);
}
