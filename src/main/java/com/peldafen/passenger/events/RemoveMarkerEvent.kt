package com.peldafen.passenger.events

/**
 * Asks the map to remove the pickup (true) or the destination marker.
 */
class RemoveMarkerEvent(@JvmField val mPickupLocation: Boolean)
