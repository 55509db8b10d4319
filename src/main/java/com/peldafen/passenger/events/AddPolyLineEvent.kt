package com.peldafen.passenger.events

import com.google.android.gms.maps.model.PolylineOptions

/**
 * Carries the route lines found for a trip, for the map to draw.
 */
class AddPolyLineEvent(@JvmField val mLineList: List<PolylineOptions>)
