/*
 * Handles the reply to the order patch sent for an alternative vehicle type: success goes on to
 * the summary's order request, and failure shows an error on the main thread.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentSummaryOrderPatchCallback(val paymentCallback: FragmentSummaryProcessPaymentCallback) :
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        val error = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread(object : Runnable {
            override fun run() {
                // The parsed APIError is tried first; when it is null or showError returns null
                // for it, the raw exception is shown instead.
                if (error == null || paymentCallback.summary.showError(error) == null) {
                    paymentCallback.summary.showError(e)
                }
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        paymentCallback.summary.processOrderRequest()
    }
}
