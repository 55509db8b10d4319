/*
 * Handles the backend reply to an order request exactly as FragmentSummaryProcessOrderCallback
 * handles an order reply, step for step. A failure clears the loader and the processing flag and
 * queues a failure task on the main thread. A success stores a first default payment method and
 * logs the ecommerce_purchase event. It also resets the order manager's current ids, fills
 * summary.mRide from the returned order and navigates to the active ride screen through a sticky
 * event.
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

internal class FragmentSummaryProcessOrderRequestCallback(internal val summary: FragmentSummary) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Both resets run on the OkHttp callback thread, before any main-thread work.
        summary.hideLoader("loading")
        summary.mProcessingOrder = false

        // The error may be null; the task receives it together with the exception.
        val error = Utils.fromJson(e.message, APIError::class.java)

        BackgroundExecutor.executeOnMainThread(FragmentSummaryProcessOrderRequestFailureTask(this, error, e))
    }

    override fun onResponse(call: Call, response: Response) {

        val json = response.body?.string()
        // If fromJson yields null, the assertion throws and none of the steps below run.
        val order = Utils.fromJson(json, Order::class.java)!!

        // The preference is written only when it is still empty; a stored default stays as it is.
        if ("" == Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) {

            // Saved payment data wins over Stripe data, and Stripe data wins over the plain method
            // id. The result is saved as a JSON string under two bundle key names.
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
                val defaultPaymentMethod = JsonObject()
                // The Stripe branch takes its method id from mSelectedMethodId and its data id
                // from the Stripe data.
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
                // The data id key is kept but set to an empty string when nothing is selected.
                defaultPaymentMethod.addProperty(summary.getString(R.string.bundle_paymentdata_id), "")
                Application.setPrefString(
                    R.string.shared_pref_default_paymentmethod,
                    defaultPaymentMethod.toString()
                )
            }
        }

        val bCompletePurchase = Bundle()
        // Amounts are divided by 100 before logging, so 899 becomes 8.99.
        bCompletePurchase.putDouble("value", summary.mRide.amount.toDouble() / 100.0)
        bCompletePurchase.putString("currency", summary.mRide.currency)
        if (summary.mCouponActive && summary.mCouponCode != null) {
            bCompletePurchase.putString("coupon", summary.mCouponCode)
        }
        // A missing mPayment leaves transaction_id null in the bundle.
        bCompletePurchase.putString("transaction_id", summary.mPayment?.id)
        Utils.logFireBaseEvent("ecommerce_purchase", bCompletePurchase)

        // The current order and ride ids are cleared here only; onFailure leaves them set.
        summary.mProcessingOrder = false
        Backend.getDefault().orderManager.setCurrentOrderId(null)
        Backend.getDefault().orderManager.setCurrentRideId(null)

        // The foreignId is read from rides[0], so an empty rides list throws an index exception.
        summary.mRide.foreignId = order.rides[0].foreignId
        summary.mRide.paymentMethod = order.payments.paymentMethod.tag
        summary.mRide.order = order
        val bundle = Bundle()
        // The ride with its new order data is serialized into the bundle, and the sticky event
        // remains available to late subscribers.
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
