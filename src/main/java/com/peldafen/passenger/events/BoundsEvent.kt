package com.peldafen.passenger.events

import com.google.android.gms.maps.model.LatLng

/**
 * Tells the order screen where the map is centred.
 */
class BoundsEvent(@JvmField val center: LatLng?)
