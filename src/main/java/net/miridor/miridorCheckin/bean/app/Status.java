/*
 * Eight status constants, one line per prefix group, with no fields or methods.
 */
package net.miridor.miridorCheckin.bean.app;

public enum Status
{
    HAS_ACCESS_DEPRECATED,
    SHARED_ALL, OPEN, OPEN_FAKE,
    SHARED_IS_FRIEND, SHARED_IS_NOT_FRIEND, SHARED_FAKE,
    SECRET;
}
