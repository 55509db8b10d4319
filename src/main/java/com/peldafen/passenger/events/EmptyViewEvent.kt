package com.peldafen.passenger.events

/**
 * Switches the order screen's empty view between its loader and its text.
 */
class EmptyViewEvent(val isShowLoader: Boolean)
