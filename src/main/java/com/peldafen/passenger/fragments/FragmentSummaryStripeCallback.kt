/*
 * Turns a backend reply that holds a Stripe payment intent client secret into a payment
 * confirmation through summary.stripe. The callback's type picks the path: iDEAL creates new
 * payment method parameters with a return URL, while any other type confirms with the summary's
 * stored Stripe method id. Failures are passed to FragmentSummaryStripeFailureRunnable on the main
 * thread.
 */
package com.peldafen.passenger.fragments

import com.google.gson.JsonObject
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentSummaryStripeCallback(internal val summary: FragmentSummary, val type: PaymentMethod.Type) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        BackgroundExecutor.executeOnMainThread(FragmentSummaryStripeFailureRunnable(this, e))
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body!!.string()
        val jsonObject = Utils.fromJson(json, JsonObject::class.java)!!
        // The reply must be a JSON object with a client_secret string; a missing key throws here.
        val clientSecret = jsonObject.get("client_secret").asString

        if(type == PaymentMethod.Type.Ideal) {
            val builder = PaymentMethodCreateParams.Ideal.Builder().build()
            val params = PaymentMethodCreateParams.create(builder, null)
            // The return URL joins the payment_return_url_scheme resource with "://stripeIdeal".
            val confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                params,
                clientSecret,
                summary.getString(R.string.payment_return_url_scheme) + "://" + "stripeIdeal"
            )

            summary.stripe.confirmPayment(summary, confirmParams)
        } else {
            // A null mStripeMethodId is passed on as an empty string.
            val confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(
                summary.mStripeMethodId ?: "",
                clientSecret
            )
            summary.stripe.confirmPayment(summary, confirmParams)
        }
    }
}
