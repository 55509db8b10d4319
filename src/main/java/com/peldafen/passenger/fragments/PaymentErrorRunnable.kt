package com.peldafen.passenger.fragments

/**
 * Runs on the main thread when Stripe could not give the payment result: the loader stops and the
 * error is shown.
 */
internal class PaymentErrorRunnable(private val callback: PaymentResultCallback,
        private val e: Exception) : Runnable {

    override fun run() {
        callback.fragment.hideLoader("loading")
        // An exception without a message falls back to the unknown_error text, so the message is
        // never null.
        callback.fragment.showMessage(e.message ?: callback.fragment.getString("unknown_error"))
    }
}
