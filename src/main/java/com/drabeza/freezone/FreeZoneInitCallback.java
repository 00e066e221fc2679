/*
 * Receives the InitResult that FreeZoneSDK.init produces, success or a typed error.
 */
package com.drabeza.freezone;

public interface FreeZoneInitCallback {
    public void onInitResult(InitResult result);
}
