package com.peldafen.passenger.data;

/**
 * What the toolbar's navigation button does: open the drawer, go back or cancel.
 */
public enum ToolbarMode {
    HAMBURGER,
    BACK,
    CANCEL
}
