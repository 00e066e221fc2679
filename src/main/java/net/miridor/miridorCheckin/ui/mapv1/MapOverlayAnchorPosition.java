/*
 * Chooses whether a marker drawable is anchored at its centre or at its bottom centre.
 */
package net.miridor.miridorCheckin.ui.mapv1;

enum MapOverlayAnchorPosition {
	CENTER,
	CENTER_BOTTOM;
}
