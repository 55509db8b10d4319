package com.peldafen.passenger.events

import com.google.android.gms.maps.model.LatLng

/**
 * Asks the map to move to a position, or to a searched place text (mLatLng is then null).
 */
class MapCameraEvent {
    /**
     * Each constructor sets one field and leaves the other null.
     */
    @JvmField val mLocation: String?
    @JvmField val mLatLng: LatLng?

    constructor(location: String?) {
        mLocation = location
        mLatLng = null
    }

    constructor(latLng: LatLng?) {
        mLocation = null
        mLatLng = latLng
    }
}
