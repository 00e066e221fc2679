/*
 * A three-valued mode marker with no behaviour beyond its constants.
 */
package net.miridor.miridorCheckin.bean.app;

public enum RunningMode
{
    NOTHING, APP, SERVICE;
}
