/*
 * Result of testing a network's quality: whether it was tested, whether it gives direct internet
 * access, and a measured speed.
 */
package net.miridor.miridorCheckin.data.bean.common;

public class WifiQuality {

    private boolean directInternet;
    /**
     * Stays null until a speed is set; it is not tied to tested, which only setTested changes.
     */
    private Double kpbs;
    private boolean tested;

    /**
     * A new instance reports untested and without direct internet.
     */
    public WifiQuality() {
        tested = false;
        directInternet = false;
    }

    public Double getKpbs() {
        return kpbs;
    }

    public void setKpbs(Double kpbs) {
        this.kpbs = kpbs;
    }

    public void setTested(boolean tested) {
        this.tested = tested;
    }

    public boolean isTested() {
        return tested;
    }

    public boolean isDirectInternet() {
        return directInternet;
    }

    public void setDirectInternet( final  boolean directInternet) {
        this.directInternet = directInternet;
    }

    @Override
    public String toString() {
        return "WifiQuality{" +
                "directInternet=" + directInternet +
                ", kpbs=" + kpbs +
                ", tested=" + tested +
                '}';
    }
}
