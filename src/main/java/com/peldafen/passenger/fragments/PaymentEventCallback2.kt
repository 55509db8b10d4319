package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.events.EventPaymentSuccessful

import java.io.IOException

import okhttp3.a0
import okhttp3.f_2
import okhttp3.g_2

import org.greenrobot.eventbus.EventBus

/**
 * Failure is handled as in the first variant. A successful response only stores the payment and
 * stops the loader; no order is placed. The sticky event is removed only on failure here.
 */
class PaymentEventCallback2(fragment: FragmentSummary, event: EventPaymentSuccessful) : g_2 {

    private val fragment: FragmentSummary = fragment
    private val event: EventPaymentSuccessful = event

    override fun onFailure(call: f_2, e: IOException) {
        // apiError is null when the exception message does not parse as an APIError.
        val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java) as? APIError

        fragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(PaymentFailureRunnable2(this, apiError, e))

        EventBus.getDefault().removeStickyEvent(event)
    }

    override fun onResponse(call: f_2, response: a0) {
        fragment.mPayment = Utils.fromJson(response.a()!!.j(), Payment::class.java) as Payment

        fragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread(PaymentHideLoaderRunnable(this))
    }
}
