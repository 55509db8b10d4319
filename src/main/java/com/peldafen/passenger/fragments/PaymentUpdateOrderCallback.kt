/*
 * Handles the backend reply to a payment update that follows an EventPaymentSuccessful. On success
 * it stores the returned payment and places the order. On failure it hides the loader and reports
 * the error on the main thread. In both cases the sticky event is removed, so a subscriber that
 * registers later does not receive it again.
 */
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

class PaymentUpdateOrderCallback(fragment: FragmentSummary, event: EventPaymentSuccessful) : Callback {

    internal val fragment: FragmentSummary = fragment
    private val event: EventPaymentSuccessful = event

    override fun onFailure(call: Call, e: IOException) {
        val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java)

        fragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(PaymentUpdateOrderFailureRunnable(this, apiError, e))

        EventBus.getDefault().removeStickyEvent(event)
    }

    override fun onResponse(call: Call, response: Response) {
        fragment.mPayment = Utils.fromJson(response.body!!.string(), Payment::class.java)!!

        // mPayment already holds the server's payment by the time processOrder is called.
        fragment.processOrder()

        EventBus.getDefault().removeStickyEvent(event)
    }
}
