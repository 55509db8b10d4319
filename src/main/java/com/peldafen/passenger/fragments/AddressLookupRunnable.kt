/*
 * Runs on a worker thread to reverse-geocode the owning fragment's current map centre, storing a
 * usable result through setAddressData or else showing a short toast on the main thread if the
 * screen is still attached.
 */
package com.peldafen.passenger.fragments

import android.widget.Toast

import com.peldafen.passenger.base.BackgroundExecutor

internal class AddressLookupRunnable(private val owner: CameraChangeRunnable) : Runnable {

    override fun run() {
        val address = owner.owner.getAddress(owner.owner.currentLatLng)
        if (address != null) {
            // The map centre's coordinates replace the geocoder's own in the stored address.
            address.latitude = owner.owner.currentLatLng?.latitude ?: 0.0
            address.longitude = owner.owner.currentLatLng?.longitude ?: 0.0
            owner.owner.setAddressData(address)
        } else {
            // address empty or wrong data
            BackgroundExecutor.executeOnMainThread(Runnable {
                // The user may have left the screen while the lookup ran.
                if (owner.owner.getActivity() == null) return@Runnable
                Toast.makeText(owner.owner.getActivity(), owner.owner.getString("wrong_place"), Toast.LENGTH_SHORT).show()
            })
        }
    }
}
