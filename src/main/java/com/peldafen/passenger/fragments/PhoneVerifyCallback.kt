/*
 * OkHttp callback for the phone verification request. On success it stores the returned User in
 * SnappyDB and as the current user id preference, and saves the fragment's mCountry as the phone
 * country preference. It then opens ValidatePhoneNumberFragment with the user's phone number and
 * the fragment's existing verifyRequestId. On failure it shows the parsed APIError, or the raw
 * exception if that cannot be shown.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import com.snappydb.SnappydbException
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.User
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Stores the returned user and opens the phone number validation screen.
 */
class PhoneVerifyCallback(private val outer: PhoneSubmitListener, private val phone: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val error = Utils.fromJson(e.message, APIError::class.java)
        // This call runs on the OkHttp thread, before the switch to the main thread.
        outer.outer.hideLoader("loading")
        BackgroundExecutor.executeOnMainThread {
            // When the error is unparsed, or showError(error) returns null, the exception itself
            // is shown. Short-circuiting skips showError(error) when error is null.
            if (error == null || outer.outer.showError(error) == null) {
                outer.outer.showError(e)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is parsed as a User for any HTTP status. The !! throws if it is missing or does
        // not parse.
        outer.outer.currentUser = Utils.fromJson(response.body!!.string(), User::class.java)!!
        try {
            Application.snappyDB.put(outer.outer.currentUser!!.id, outer.outer.currentUser)
            Application.setPrefString(R.string.shared_pref_current_user_id, outer.outer.currentUser!!.id)
        } catch (e: SnappydbException) {
            e.printStackTrace()
        }

        outer.outer.hideLoader("loading")

        val bundle = Bundle()
        bundle.putString(outer.outer.getString(R.string.bundle_phone_number), phone)
        if ("" == Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) {
            bundle.putBoolean(outer.outer.getString(R.string.bundle_phone_verify_only), false)
        } else {
            bundle.putBoolean(outer.outer.getString(R.string.bundle_phone_verify_only), true)
        }
        // Stores the fragment's current mCountry, whatever was last picked in the flag dialog.
        Application.setPrefString(R.string.phone_country, outer.outer.mCountry)

        BackgroundExecutor.executeOnMainThread {
            // The loader is hidden a second time here, now on the main thread.
            outer.outer.hideLoader("loading")

            val fragment = ValidatePhoneNumberFragment.getInstance()
            val args = Bundle()

            args.putString(
                    outer.outer.getString(R.string.bundle_phone_login_number),
                    outer.outer.currentUser?.phoneNumber)
            args.putString(
                    outer.outer.getString(R.string.bundle_phone_login_request_id),
                    outer.outer.verifyRequestId)
            fragment.arguments = args
            val transaction = outer.outer.activity!!.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
                    R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
            transaction.replace(R.id.container, fragment)
            // No addToBackStack here, so Back does not return to the replaced screen through this
            // transaction.
            transaction.commit()
        }
    }
}
