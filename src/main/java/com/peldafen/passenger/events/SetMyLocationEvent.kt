package com.peldafen.passenger.events

/**
 * Asks the map to move to the device's location.
 */
class SetMyLocationEvent
