/*
 * Finishes a placed order for the summary screen once the backend answers. On failure it resets
 * the loader and the processing flag, then hands the parsed APIError and the exception to a task
 * on the main thread. On success it stores a default payment method if none is saved and logs a
 * purchase event. It then clears the order manager's current order and ride ids, copies order data
 * into summary.mRide and posts a sticky navigation event to the active ride screen.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Order
import com.peldafen.passenger.events.NavigationEvent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

internal class FragmentSummaryProcessOrderCallback(internal val summary: FragmentSummary) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // The loader and mProcessingOrder are reset here on the OkHttp thread, before the failure
        // task is queued.
        summary.hideLoader("loading")
        summary.mProcessingOrder = false

        // The parsed error, which may be null, and the raw exception are both passed on to the
        // task.
        val error = Utils.fromJson(e.message, APIError::class.java)

        BackgroundExecutor.executeOnMainThread(FragmentSummaryProcessOrderFailureTask(this, error, e))
    }

    override fun onResponse(call: Call, response: Response) {

        val json = response.body?.string()
        // The non-null assertion throws when fromJson returns null, so the rest of onResponse can
        // rely on a parsed order.
        val order = Utils.fromJson(json, Order::class.java)!!

        // A default payment method is written only while the stored preference is empty, so an
        // existing default is never overwritten here.
        if ("" == Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) {

            // Sources are tried in order: saved payment data, then Stripe data, then the bare
            // method id. Each branch stores a JSON object keyed by the bundle_paymentmethod_id and
            // bundle_paymentdata_id strings.
            if (summary.mSelectedPaymentData != null) {

                val defaultPaymentMethod = JsonObject()
                defaultPaymentMethod.addProperty(
                    summary.getString(R.string.bundle_paymentmethod_id),
                    summary.mSelectedPaymentData?.paymentMethodId
                )
                defaultPaymentMethod.addProperty(
                    summary.getString(R.string.bundle_paymentdata_id),
                    summary.mSelectedPaymentData?.id
                )

                Application.setPrefString(
                    R.string.shared_pref_default_paymentmethod,
                    defaultPaymentMethod.toString()
                )
            } else if (summary.mSelectedStripeData != null) {
                // For Stripe data, the method id comes from mSelectedMethodId, not from the data
                // object.
                val defaultPaymentMethod = JsonObject()
                defaultPaymentMethod.addProperty(
                    summary.getString(R.string.bundle_paymentmethod_id),
                    summary.mSelectedMethodId
                )
                defaultPaymentMethod.addProperty(
                    summary.getString(R.string.bundle_paymentdata_id),
                    summary.mSelectedStripeData?.id
                )

                Application.setPrefString(
                    R.string.shared_pref_default_paymentmethod,
                    defaultPaymentMethod.toString()
                )
            } else {
                val defaultPaymentMethod = JsonObject()
                defaultPaymentMethod.addProperty(
                    summary.getString(R.string.bundle_paymentmethod_id),
                    summary.mSelectedMethodId
                )
                // With neither payment data nor Stripe data selected, the data id is stored as an
                // empty string.
                defaultPaymentMethod.addProperty(summary.getString(R.string.bundle_paymentdata_id), "")
                Application.setPrefString(
                    R.string.shared_pref_default_paymentmethod,
                    defaultPaymentMethod.toString()
                )
            }
        }

        val bCompletePurchase = Bundle()
        // The amount is divided by 100, so an amount of 1250 is logged as value 12.5.
        bCompletePurchase.putDouble("value", summary.mRide.amount.toDouble() / 100.0)
        bCompletePurchase.putString("currency", summary.mRide.currency)
        if (summary.mCouponActive && summary.mCouponCode != null) {
            bCompletePurchase.putString("coupon", summary.mCouponCode)
        }
        // transaction_id is null when no payment has been stored on the summary.
        bCompletePurchase.putString("transaction_id", summary.mPayment?.id)
        Utils.logFireBaseEvent("ecommerce_purchase", bCompletePurchase)

        // Only this success path clears the order manager's current order and ride ids; the
        // failure path resets just the flag.
        summary.mProcessingOrder = false
        Backend.getDefault().orderManager.setCurrentOrderId(null)
        Backend.getDefault().orderManager.setCurrentRideId(null)

        // Only the first ride's foreignId is copied, so an order with an empty rides list throws
        // here.
        summary.mRide.foreignId = order.rides[0].foreignId
        summary.mRide.paymentMethod = order.payments.paymentMethod.tag
        summary.mRide.order = order
        val bundle = Bundle()
        // The updated ride travels in the bundle; postSticky keeps the event for a subscriber that
        // registers after it is posted.
        bundle.putSerializable(summary.getString(R.string.bundle_ride), summary.mRide)
        bundle.putBoolean(summary.getString(R.string.bundle_menu_burger), true)
        EventBus.getDefault().postSticky(
            NavigationEvent(
                NavigationType.MENU, R.string.nav_active_ride_fragment,
                R.id.container, summary.animlist, false, bundle
            )
        )
        summary.hideLoader("loading")
    }
}
