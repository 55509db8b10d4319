/*
 * Receives Stripe's result for a PaymentIntent on the summary fragment. The statuses Succeeded and
 * RequiresCapture continue the booking in the same way as an authorised 3-D Secure reply, and
 * PaymentPatchCallback handles the reply to the company patch. RequiresPaymentMethod and any error
 * are passed to runnables on the main thread.
 */
package com.peldafen.passenger.fragments

import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.model.StripeIntent
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Ride

class PaymentResultCallback(fragment: FragmentSummary) : ApiResultCallback<PaymentIntentResult> {

    internal val fragment: FragmentSummary = fragment

    override fun onSuccess(result: PaymentIntentResult) {
        when (result.intent.status) {
            // RequiresCapture also counts as success, because the amount is authorised and held
            // for a later capture.
            StripeIntent.Status.Succeeded, StripeIntent.Status.RequiresCapture -> {
                if (fragment.mRide!!.onDemand && fragment.mSelectedVehicleType != null && fragment.mSelectedVehicleType!!.isAlternative) {
                    val ride = Ride()
                    ride.companyId = fragment.mSelectedVehicleType?.companyId

                    Backend.getDefault().patch("rides", ride, fragment.mRide!!.id, PaymentPatchCallback(this))
                } else {
                    if (fragment.mRide!!.onDemand) {
                        fragment.processOrderRequest()
                    } else {
                        fragment.processOrder()
                    }
                }
            }
            StripeIntent.Status.RequiresPaymentMethod -> {
                // The intent goes to the runnable with this callback, so it knows which payment
                // needs a new method.
                BackgroundExecutor.executeOnMainThread(PaymentRequiresMethodRunnable(this, result.intent))
            }
            else -> {
                // Any other status: only stop the loading indicator
                fragment.hideLoader("loading")
            }
        }
    }

    override fun onError(e: java.lang.Exception) {
        BackgroundExecutor.executeOnMainThread(PaymentErrorRunnable(this, e))
    }
}
