package com.peldafen.passenger.fragments

/**
 * Stops the summary's loader on the main thread once the payment update has been stored.
 */
internal class PaymentHideLoaderRunnable(private val callback: PaymentUpdateCallback) : Runnable {

    override fun run() {
        // The "loading" key matches the key the loader was shown with.
        callback.fragment.hideLoader("loading")
    }
}
