/*
 * Reports whether registerShownAd or registerClickAd succeeded, from their worker thread.
 */
package com.drabeza.freezone;

public interface FreeZoneSimpleCallback {
    public void callback(boolean success);
}
