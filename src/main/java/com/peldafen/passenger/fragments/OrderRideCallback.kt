package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride

import java.io.IOException

import okhttp3.a0
import okhttp3.f_2
import okhttp3.g_2

/**
 * Stores the ordered ride and moves on to payment. Failures are reported on the main thread.
 */
class OrderRideCallback(action: OrderRideAction) : g_2 {

    private val action: OrderRideAction = action

    override fun onFailure(call: f_2, e: IOException) {

        val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java) as? APIError

        action.fragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(Runnable {
            // If no APIError parses, or showError(apiError) returns null, the raw exception is
            // shown instead.
            if (apiError == null || action.fragment.showError(apiError) == null) {
                action.fragment.showError(e)
            }
        })
    }

    override fun onResponse(call: f_2, response: a0) {
        // The server's ride replaces mRide before payment starts.
        action.fragment.mRide = Utils.fromJson(response.a()!!.j(), Ride::class.java) as Ride

        action.fragment.onPerformPayment()
    }
}
