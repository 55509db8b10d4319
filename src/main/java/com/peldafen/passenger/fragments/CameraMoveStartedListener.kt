/*
 * Lifts the owning fragment's centre marker whenever a camera move starts, whatever the reason.
 */
package com.peldafen.passenger.fragments

import com.google.android.gms.maps.GoogleMap

internal class CameraMoveStartedListener(private val owner: FragmentAddressMapSelection) : GoogleMap.OnCameraMoveStartedListener {

    override fun onCameraMoveStarted(reason: Int) {
        owner.animateMarkerUp()
    }
}
