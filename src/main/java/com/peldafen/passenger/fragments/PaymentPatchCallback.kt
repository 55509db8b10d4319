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
 * Follows the patch that moves a paid on-demand ride to its alternative company: the patched ride
 * replaces mRide and the order request is sent.
 */
internal class PaymentPatchCallback(private val callback: PaymentResultCallback) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // error is null when the exception message is not an APIError; the exception itself is
        // shown then.
        val error = Utils.fromJson(e.message, APIError::class.java)
        callback.fragment.hideLoader("loading")
        BackgroundExecutor.executeOnMainThread(Runnable {
            if (error == null || callback.fragment.showError(error) == null) {
                callback.fragment.showError(e)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        // The !! makes an empty or unparseable body throw here, before the order request is sent
        // with the old ride.
        callback.fragment.mRide = Utils.fromJson(response.body?.string(), Ride::class.java)!!
        callback.fragment.processOrderRequest()
    }
}
