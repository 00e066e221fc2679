/*
 * Two anchor choices for map overlays: center or bottom center.
 */
package net.miridor.miridorCheckin.ui.mapv2;

enum MapOverlayAnchorPosition {
    CENTER,
    CENTER_BOTTOM
}
