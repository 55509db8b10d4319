package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Ride

/**
 * Stores the booking choices (vehicle, amount, note, coupon, payment trigger) on the summary's
 * ride; OrderRideCallback then takes the stored ride on to payment.
 */
class OrderRideAction(val fragment: FragmentSummary, private val data: Ride) : Runnable {

    override fun run() {
        // Patches the summary's existing ride, keyed by mRide.id, so mRide must be set before this
        // runs.
        Backend.getDefault().patch("rides", data, fragment.mRide.id, OrderRideCallback(this))
    }
}
