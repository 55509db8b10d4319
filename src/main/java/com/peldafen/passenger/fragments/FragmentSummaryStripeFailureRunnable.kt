/*
 * Runs on the main thread after a Stripe intent request fails, hiding the summary's loader and
 * then showing the exception message.
 */
package com.peldafen.passenger.fragments

import java.io.IOException

internal class FragmentSummaryStripeFailureRunnable(internal val stripeCallback: FragmentSummaryStripeCallback,
                                                    internal val e: IOException) : Runnable {

    override fun run() {
        stripeCallback.summary.hideLoader("loading")
        stripeCallback.summary.showMessage(e.message)
    }
}
