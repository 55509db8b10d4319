package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.events.EventPaymentSuccessful

import java.io.IOException

import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

import org.greenrobot.eventbus.EventBus

/**
 * Failure is handled as in PaymentUpdateOrderCallback. A successful response only stores the
 * payment and stops the loader; no order is placed. The sticky event is removed only on failure
 * here.
 */
class PaymentUpdateCallback(fragment: FragmentSummary, event: EventPaymentSuccessful) : Callback {

    internal val fragment: FragmentSummary = fragment
    private val event: EventPaymentSuccessful = event

    override fun onFailure(call: Call, e: IOException) {
        // apiError is null when the exception message does not parse as an APIError.
        val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java)

        fragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(PaymentUpdateFailureRunnable(this, apiError, e))

        // Removed after the error is queued, so the failed payment event is not delivered again to
        // a later subscriber.
        EventBus.getDefault().removeStickyEvent(event)
    }

    override fun onResponse(call: Call, response: Response) {
        // The two !! throw on a missing or unparseable body instead of storing a null payment.
        fragment.mPayment = Utils.fromJson(response.body!!.string(), Payment::class.java)!!

        fragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(PaymentHideLoaderRunnable(this))
    }
}
