/*
 * Sorts a Stripe payment-intent result into three outcomes. For a succeeded or capture-pending
 * intent the order goes ahead. An on-demand ride whose selected vehicle type is an alternative is
 * first patched to that type's company, and RideResponseCallback continues from there. Other
 * on-demand rides go to processOrderRequest, and rides not on demand go to processOrder. An intent
 * that needs a new payment method goes to PaymentFailureTask on the main thread. Any other status
 * only hides the loader.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Ride
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.model.StripeIntent

/**
 * Takes the Stripe payment result that comes back through onActivityResult: a paid intent books
 * the order (after moving an on-demand ride to its alternative company), a refused one is shown.
 */
internal class ActivityResultCallback(internal val summary: FragmentSummary) : ApiResultCallback<PaymentIntentResult> {

    override fun onSuccess(result: PaymentIntentResult) {
        when (result.intent.status) {
            // RequiresCapture counts as paid, since the card has been authorised and the amount is
            // held for later capture.
            StripeIntent.Status.Succeeded, StripeIntent.Status.RequiresCapture -> {
                if (summary.mRide.onDemand && summary.mSelectedVehicleType?.isAlternative == true) {
                    val ride = Ride()
                    ride.companyId = summary.mSelectedVehicleType?.companyId
                    // The patch body is a fresh Ride with only companyId set.
                    Backend.getDefault().patch("rides", ride, summary.mRide.id, RideResponseCallback(this))
                } else if (summary.mRide.onDemand) {
                    summary.processOrderRequest()
                } else {
                    summary.processOrder()
                }
            }
            StripeIntent.Status.RequiresPaymentMethod ->
                BackgroundExecutor.executeOnMainThread(PaymentFailureTask(this, result.intent))
            else -> summary.hideLoader("loading")
        }
    }

    override fun onError(e: Exception) {
        BackgroundExecutor.executeOnMainThread(Runnable {
            summary.hideLoader("loading")
            summary.showMessage(e.message ?: summary.getString("unknown_error"))
        })
    }
}
