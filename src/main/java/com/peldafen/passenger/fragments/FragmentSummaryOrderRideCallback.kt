package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for the ride request: a successful body becomes summary.mRide and payment starts
 * at once; failures go to a main-thread task.
 */
class FragmentSummaryOrderRideCallback internal constructor(internal val summary: FragmentSummary) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // The exception message is tried as an APIError body; error is null when it does not
        // parse as one.
        val error = Utils.fromJson(e.message, APIError::class.java)

        summary.hideLoader("loading")
        BackgroundExecutor.executeOnMainThread(FragmentSummaryOrderRideFailureTask(this, error, e))
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body!!.string()
        // mRide must be set before onPerformPayment, which runs right after on this callback's
        // thread.
        summary.mRide = Utils.fromJson(json, Ride::class.java)!!
        summary.onPerformPayment()
    }
}
