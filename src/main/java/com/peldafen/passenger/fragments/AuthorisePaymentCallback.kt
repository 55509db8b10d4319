/*
 * Handles the reply to a payment authorisation request made for a FragmentSummary, reading and
 * writing that fragment's payment, ride and progress fields. Both outcomes first clear
 * mProcessingPayment on the OkHttp thread, then do their UI work on the main thread. A failure
 * parses the exception message as an APIError and shows either a validation dialog or a general
 * error. A success either opens the 3-D Secure web view when a shopper redirect is asked for, or
 * stores the Payment and, if it is authorised, moves on to ordering by one of three routes.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.data.models.Ride
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AuthorisePaymentCallback(private val summary: FragmentSummary) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        summary.mProcessingPayment = false

        BackgroundExecutor.executeOnMainThread {
            summary.hideLoader("loading")
            // If the message is not APIError JSON, the result is not an APIError and the raw
            // exception is shown instead.
            val error = Utils.fromJson(e.message, APIError::class.java)
            if (error is APIError) {
                // The dialog is shown when the parsed message is or contains ADYEN_VALIDATION, or
                // the raw message contains ADYEN_CALLBACK_ERROR; that last check only runs once
                // the message has parsed as an APIError.
                if ("ADYEN_VALIDATION" == error.message || error.message != null && error.message!!.contains("ADYEN_VALIDATION") || e.message != null && e.message!!.contains("ADYEN_CALLBACK_ERROR")) {
                    val builder = AlertDialog.Builder(summary.activity!!)

                    builder.setTitle(summary.getString("adyen_validation_error"))
                    builder.setMessage(summary.getString("adyen_validation_message"))
                    builder.setPositiveButton(summary.getString("ok"), null)

                    builder.show()
                } else {
                    summary.showError(error)
                }
            } else {
                summary.showError(e)
            }
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        summary.mProcessingPayment = false

        // An OkHttp body can be read only once, so the text is kept here and parsed twice: as a
        // generic JsonObject now and as a Payment below.
        val body = response.body!!.string()

        // Parsing to a generic JsonObject lets resultCode be checked before choosing between the
        // redirect and the Payment model.
        val result = Utils.fromJson(body, JsonObject::class.java)!!

        // The 3-D Secure screen and the order steps start on the main thread, like the summary's
        // own steps.
        BackgroundExecutor.executeOnMainThread {
            // The card needs a 3-D Secure redirect: open it in the web view
            if (result.has("resultCode") && result.get("resultCode").asString.equals("RedirectShopper", ignoreCase = true)) {
                val fragment = Fragment3DSWebview.getInstance()

                val bundle = Bundle()

                // issuerUrl, md and paRequest must all be present in a redirect reply, since
                // asString is called on each value directly.
                bundle.putString(summary.getString(R.string.bundle_action_url), result.get("issuerUrl").asString)
                bundle.putString(summary.getString(R.string.bundle_md), result.get("md").asString)
                bundle.putString(summary.getString(R.string.bundle_pa_req), result.get("paRequest").asString)
                // The return URL is the app's payment scheme followed by "://".
                bundle.putString(summary.getString(R.string.bundle_redirect_url), summary.getString(R.string.payment_return_url_scheme) + "://")

                fragment.arguments = bundle

                val transaction = summary.activity!!.supportFragmentManager.beginTransaction()

                transaction.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
                transaction.replace(R.id.container, fragment)
                // The entry is named Application.ADYEN_3DS, so it can be found on the back stack
                // by that name.
                transaction.addToBackStack(Application.ADYEN_3DS)
                transaction.commit()
            } else {
                summary.mPayment = Utils.fromJson(body, Payment::class.java)!!

                // Only an authorised payment with no order already in progress is ordered.
                if ("authorised" == summary.mPayment!!.status && !summary.mProcessingOrder) {
                    // An on-demand ride with an alternative vehicle type is patched first, other
                    // on-demand rides go straight to processOrderRequest, and rides that are not
                    // on demand use processOrder; a null vehicle type counts as not alternative.
                    if (summary.mRide.onDemand && (summary.mSelectedVehicleType?.isAlternative ?: false)) {
                        Ride().apply {
                            this.companyId = summary.mSelectedVehicleType?.companyId
                            // Only companyId is set on the new Ride, so the patch for mRide.id
                            // carries just the selected type's company.
                            Backend.getDefault().patch("rides", this, summary.mRide.id, object : Callback {
                                // A failed patch ends the booking with its error, as no order
                                // request is sent.
                                override fun onFailure(call: Call, e: IOException) {
                                    summary.hideLoader("loading")
                                    BackgroundExecutor.executeOnMainThread { summary.showError(e) }
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    // The patched ride from the reply replaces mRide, so the order
                                    // request uses the new company.
                                    summary.mRide = Utils.fromJson(response.body?.string(), Ride::class.java)!!
                                    summary.processOrderRequest()
                                }
                            })
                        }
                    } else if (summary.mRide.onDemand && !(summary.mSelectedVehicleType?.isAlternative ?: false)) {
                        summary.processOrderRequest()
                    } else {
                        summary.processOrder()
                    }
                } else if (!summary.mProcessingOrder) {
                    // A refused or otherwise unauthorised payment is not ordered: the booking
                    // stops with the failure. An order already in progress finishes on its own.
                    summary.hideLoader("loading")
                    summary.showMessage(summary.getString("payment_failed"))
                }
            }
        }
    }

}
