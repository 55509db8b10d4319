/*
 * Handles the backend reply to a 3-D Secure authorisation made from the summary fragment. A
 * failure hides the loader and, on the main thread, shows one of three things: a dedicated dialog
 * for the ADYEN_VALIDATION code, the parsed API error, or the raw exception. An authorised reply
 * continues the booking. For an on-demand ride with an alternative vehicle type, it first patches
 * the ride's company and then requests the order. Other on-demand rides request the order
 * directly, and the remaining rides call processOrder. Any other reply ends in an authorisation
 * error dialog.
 */
package com.peldafen.passenger.fragments

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride

import java.io.IOException

import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

class Authorise3DSCallback(fragment: FragmentSummary) : Callback {

    private val fragment: FragmentSummary = fragment

    override fun onFailure(call: Call, e: IOException) {
        fragment.hideLoader("loading")

        // The exception message is parsed as an APIError. When this yields null, the raw exception
        // is shown instead.
        val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java)

        // OkHttp calls back on a worker thread, so the dialogs are shown on the main thread.
        BackgroundExecutor.executeOnMainThread(Runnable {
            if (apiError != null) {
                if ("ADYEN_VALIDATION" == apiError.code) {
                    val builder = AlertDialog.Builder(fragment.activity!!)
                    builder.setTitle(fragment.getString("adyen_validation_error"))
                    builder.setMessage(fragment.getString("adyen_validation_message"))
                    builder.setPositiveButton(fragment.getString("ok"), null)
                    builder.show()
                } else {
                    fragment.showError(apiError)
                }
            } else {
                fragment.showError(e)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        val json: JsonObject = Utils.fromJson(response.body!!.string(), JsonObject::class.java)!!
        // The resultCode comparison ignores case, so "Authorised" passes. A reply such as
        // "Refused", a missing resultCode, or a true mProcessingOrder all lead to the error dialog
        // below.
        if (json.has("resultCode") && "authorised".equals(json.get("resultCode").asString, ignoreCase = true) && !fragment.mProcessingOrder) {
            if (fragment.mRide!!.onDemand && fragment.mSelectedVehicleType != null && fragment.mSelectedVehicleType!!.isAlternative) {
                val ride = Ride()
                // Only companyId is set on the Ride sent in the patch, taken from the selected
                // alternative vehicle type.
                ride.companyId = fragment.mSelectedVehicleType?.companyId

                Backend.getDefault().patch("rides", ride, fragment.mRide!!.id, object : Callback {
                    // A failed patch ends the booking with its error, as no order request is sent.
                    override fun onFailure(call: Call, e: IOException) {
                        fragment.hideLoader("loading")
                        BackgroundExecutor.executeOnMainThread(Runnable { fragment.showError(e) })
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // mRide is replaced with the server's patched ride before
                        // processOrderRequest is called.
                        fragment.mRide = Utils.fromJson(response.body?.string(), Ride::class.java)!!
                        fragment.processOrderRequest()
                    }
                })

            } else {
                if (fragment.mRide!!.onDemand) {
                    fragment.processOrderRequest()
                } else {
                    fragment.processOrder()
                }
            }

        } else {
            // The loader is hidden here, but not on the continuing paths, where the booking is
            // still in progress.
            fragment.hideLoader("loading")
            BackgroundExecutor.executeOnMainThread(Runnable {
                val builder = AlertDialog.Builder(fragment.requireContext())
                builder.setTitle(fragment.getString("adyen_validation_error"))
                builder.setMessage(fragment.getString("3ds_auth_error"))
                builder.setNegativeButton(fragment.getString("ok"), null)
                builder.show()
            })
        }
    }
}
