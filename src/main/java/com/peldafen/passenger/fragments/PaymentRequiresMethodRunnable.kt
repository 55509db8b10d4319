package com.peldafen.passenger.fragments

import com.stripe.android.model.PaymentIntent

/**
 * Runs on the main thread when Stripe still asks for a payment method: the card was refused, so
 * the loader stops and the refusal is shown.
 */
internal class PaymentRequiresMethodRunnable(private val callback: PaymentResultCallback,
        private val intent: PaymentIntent) : Runnable {

    override fun run() {
        val fragment = callback.fragment
        fragment.hideLoader("loading")
        // The refusal text comes first, then Stripe's reason on a new line, or unknown_error when
        // Stripe gives none.
        fragment.showMessage(fragment.getString("payment_failed") + '\n' +
                (intent.lastPaymentError?.message ?: fragment.getString("unknown_error")))
    }
}
