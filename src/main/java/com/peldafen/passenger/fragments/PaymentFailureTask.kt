/*
 * Tells the user a Stripe payment intent failed and forgets the saved default payment method if it
 * is the Stripe one. It hides the "loading" loader, builds a message from the payment-failed text
 * and the intent's last error, and shows it. Then it reads the default method from prefs as JSON
 * and compares its id with the Stripe id.
 */
package com.peldafen.passenger.fragments

import com.google.gson.JsonObject
import com.stripe.android.model.PaymentIntent
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.Utils

internal class PaymentFailureTask
internal constructor(
    private val callback: ActivityResultCallback,
    private val stripeIntent: PaymentIntent
) : Runnable {
    override fun run() {
        val summary = callback.summary
        summary.hideLoader("loading")
        var msg: String =
            summary.getString("payment_failed") + '\n'
        val lastError: PaymentIntent.Error? = stripeIntent.lastPaymentError
        // If the intent has no last error, or that error has no message, the unknown-error text
        // follows the newline instead.
        msg += (lastError?.message ?: summary.getString("unknown_error"))
        summary.showMessage(msg)

        // Forget the stored default payment method when it is the Stripe one
        val defaultPaymentMethodPref: String = Application.getPrefString(
            R.string.shared_pref_default_paymentmethod,
            "{}"
        )
        val defaultPaymentMethod: JsonObject =
            Utils.fromJson(defaultPaymentMethodPref, JsonObject::class.java)!!
        val defaultPaymentMethodId: String
        // A stored method with no id key, including the "{}" default, gets an empty id.
        defaultPaymentMethodId = if (defaultPaymentMethod.has(summary.getString(R.string.bundle_paymentmethod_id))) {
            defaultPaymentMethod.get(summary.getString(R.string.bundle_paymentmethod_id)).getAsString()
        } else {
            ""
        }
        if ((summary.getString(R.string.stripe_db_id) == defaultPaymentMethodId)) {
            Application.removePref(R.string.shared_pref_default_paymentmethod)
        }
    }

}
