/*
 * Handles the backend reply to the ride order sent by OrderRideAction. On success it stores the
 * returned ride on the fragment and starts payment. On failure it hides the loader and shows an
 * error on the main thread.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride

import java.io.IOException

import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

class OrderRideCallback(action: OrderRideAction) : Callback {

    private val action: OrderRideAction = action

    override fun onFailure(call: Call, e: IOException) {

        val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java)

        action.fragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(Runnable {
            // The raw exception is shown when no APIError was parsed, or when showError(apiError)
            // returns null.
            if (apiError == null || action.fragment.showError(apiError) == null) {
                action.fragment.showError(e)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        action.fragment.mRide = Utils.fromJson(response.body!!.string(), Ride::class.java)!!

        action.fragment.onPerformPayment()
    }
}
