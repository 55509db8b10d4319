package com.peldafen.passenger.events

import com.google.android.gms.maps.model.LatLng

/**
 * Asks the map to put the pickup or the destination marker at a position.
 */
class AddMarkerEvent(@JvmField val latLng: LatLng?, @JvmField val mIsPickupLocation: Boolean)
