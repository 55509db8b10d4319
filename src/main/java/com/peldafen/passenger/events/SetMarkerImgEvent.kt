package com.peldafen.passenger.events

/**
 * Sets the image of the map's centre marker (resId), or, with no image, hides or shows it.
 */
class SetMarkerImgEvent {
    /**
     * resId is null exactly when the hide/show constructor was used. The image constructor never
     * hides the marker.
     */
    @JvmField val resId: Int?
    @JvmField val hideMarker: Boolean

    constructor(resId: Int) {
        this.resId = resId
        hideMarker = false
    }

    constructor(hideMarker: Boolean) {
        resId = null
        this.hideMarker = hideMarker
    }
}
