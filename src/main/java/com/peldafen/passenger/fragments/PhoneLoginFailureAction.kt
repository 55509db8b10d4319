/*
 * Runnable that gets the backend error parsed from the failed call, which may be null, together
 * with the call's IOException. run() stops the loader and shows one of four answers. A 401 status
 * offers registration. Any other parsed error is shown as the backend gave it. With no parsed
 * error, a no-connection dialog appears when the activity reports it is offline. Otherwise the
 * exception itself is shown.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import com.peldafen.passenger.base.BaseActivity
import com.peldafen.passenger.data.models.APIError
import java.io.IOException

/**
 * Shows why the phone login could not start. A 401 means no account has the number, so
 * registration is offered with the number filled in.
 */
class PhoneLoginFailureAction(val parent: PhoneLoginCallback, private val apiError: APIError?,
                              private val e: IOException) : Runnable {

    override fun run() {
        // The fragment is reached two levels up the callback chain, through parent.parent.
        val fragment = parent.parent.fragment
        fragment.hideLoader("loading")

        if (apiError != null) {
            // statusCode may be null, so only an exact 401 offers registration.
            // RegisterUserClickListener is given this action so it can reach the callback chain.
            if (apiError.statusCode != null && apiError.statusCode == 401) {
                AlertDialog.Builder(fragment.activity)
                        .setMessage(fragment.getString("error_no_account"))
                        .setPositiveButton(fragment.getString("button_register"), RegisterUserClickListener(this))
                        .setNegativeButton(fragment.getString("button_cancel"), null)
                        .show()
            } else {
                fragment.showError(apiError)
            }
        } else if (!(fragment.activity as BaseActivity).isOnline) {
            // Connectivity is checked only when the backend gave no parsable error. The cast
            // relies on the fragment's activity being a BaseActivity.
            AlertDialog.Builder(fragment.activity)
                    .setMessage(fragment.getString("error_no_connection"))
                    .setNeutralButton(fragment.getString("ok"), null)
                    .show()
        } else {
            fragment.showError(e)
        }
    }
}
