package com.drabeza.wifienginev49;

import android.net.wifi.ScanResult;

/**
 * What one test or connection learnt of a network: the scan result, the key used (null for an
 * open network or a saved configuration), and the installation, password and Internet states.
 * States stay null when that step was not reached.
 */
public class NetworkState {

    private ScanResult scanResult;
    private String password;
    private InstallationState installationState;
    private PasswordState passwordState;
    private InternetState internetState;

    public NetworkState(ScanResult scanResult, String password) {
        this.scanResult = scanResult;
        this.password = password;
        this.internetState = InternetState.NOT_TESTED;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public String getPassword() {
        return password;
    }

    public InstallationState getInstallationState() {
        return installationState;
    }

    void setInstallationState(InstallationState installationState) {
        this.installationState = installationState;
    }

    public PasswordState getPasswordState() {
        return passwordState;
    }

    void setPasswordState(PasswordState passwordState) {
        this.passwordState = passwordState;
    }

    public InternetState getInternetState() {
        return internetState;
    }

    void setInternetState(InternetState internetState) {
        this.internetState = internetState;
    }

    /**
     * A copy with the same scan result object and states, so the copy's scan result can be
     * replaced without touching this one.
     */
    public NetworkState createCopy() {
        NetworkState copy = new NetworkState(scanResult, password);
        copy.installationState = installationState;
        copy.passwordState = passwordState;
        copy.internetState = internetState;
        return copy;
    }

    /** The key is never printed, only whether there is one. */
    @Override
    public String toString() {
        return "NetworkState{" +
                "ssid=" + (scanResult == null ? null : scanResult.SSID) +
                ", bssid=" + (scanResult == null ? null : scanResult.BSSID) +
                ", password=" + (password == null ? "none" : "****") +
                ", installationState=" + installationState +
                ", passwordState=" + passwordState +
                ", internetState=" + internetState +
                '}';
    }
}
