/*
 * OkHttp callback for the registration request; OkHttp calls it off the UI thread, so all UI work
 * goes through executeOnMainThread. On failure it parses the exception message as an APIError and
 * picks a dialog: blocked number, number already in use, or a generic error. On success it stores
 * the returned User in SnappyDB and as the current user id preference. It then posts the phone
 * number to startPhoneNumberLogin. That nested callback either reports an error or opens
 * ValidatePhoneNumberFragment with the number and the returned verifyRequestId.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import com.google.gson.JsonObject
import com.snappydb.SnappydbException
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseActivity
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.User
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Stores the registered user and then starts the phone number login for it.
 */
class PhoneSubmitCallback(private val outer: PhoneSubmitListener) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The exception message is expected to hold the API error as JSON; if it does not parse,
        // error is null and the raw exception is shown instead.
        val error = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread {
            outer.outer.hideLoader("loading")

            if (error != null) {
                // Any status other than 403, including a missing one, is classified by message
                // text. For example, a 400 whose message contains "blacklisted" shows the contact
                // dialog. The !! throws if the message is null.
                if (error.statusCode == null || error.statusCode != 403) {
                    if (error.message!!.contains("blacklisted") || error.message!!.contains("Blocked phonenumber")) {
                        val builder = androidx.appcompat.app.AlertDialog.Builder(outer.outer.activity!!)
                        builder.setTitle(outer.outer.getString("error_title"))
                        builder.setMessage(outer.outer.getString("phone_validate_error"))
                        builder.setNeutralButton(outer.outer.getString("ok")) { dialog, _ -> dialog.dismiss() }
                        // ContactUsListener gets this callback so it can reach the fragment
                        // through outer.
                        builder.setPositiveButton(outer.outer.getString("contact_us"), ContactUsListener(this@PhoneSubmitCallback))
                        builder.show()
                    } else {
                        outer.outer.showError(error)
                    }
                } else if ("USER_EXISTS" == error.code) {
                    AlertDialog.Builder(outer.outer.activity)
                            .setMessage(outer.outer.getString("phonenumber_already_in_use"))
                            .setPositiveButton(outer.outer.getString("ok")) { _, _ ->
                                if (outer.outer.activity != null && outer.outer.activity!!.supportFragmentManager != null)
                                    // Confirming the dialog pops the back stack, leaving the
                                    // registration screen.
                                    outer.outer.activity!!.supportFragmentManager.popBackStack()
                            }
                            .show()
                    // Leaves the lambda early, so the USER_EXISTS case is the only branch that
                    // skips the log below.
                    return@executeOnMainThread
                } else {
                    outer.outer.showError(error)
                }
            } else {
                outer.outer.showError(e)
            }
            Log.e("REGISTEREMAILFRAGMENT", "onError: " + error)
        }

    }

    override fun onResponse(call: Call, response: Response) {
        // OkHttp calls onResponse for any HTTP status, not only 2xx, and the body is parsed as a
        // User regardless. The !! throws if the body is missing or does not parse.
        outer.outer.currentUser = Utils.fromJson(response.body!!.string(), User::class.java)!!
        try {
            // A SnappyDB failure is only printed, so the login request below is still sent.
            Application.snappyDB.put(outer.outer.currentUser!!.id, outer.outer.currentUser)
            Application.setPrefString(R.string.shared_pref_current_user_id, outer.outer.currentUser!!.id)
        } catch (e: SnappydbException) {
            e.printStackTrace()
        }

        val userJson = JsonObject()
        userJson.addProperty("phoneNumber", outer.outer.currentUser?.phoneNumber)

        Backend.getDefault().post("users", userJson, "startPhoneNumberLogin", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val error = Utils.fromJson(e.message, APIError::class.java)
                BackgroundExecutor.executeOnMainThread {
                    outer.outer.hideLoader("loading")

                    if (error != null) {
                        // Only a 401 means no account exists; it offers to open registration, and
                        // every other status goes to showError.
                        if (error.statusCode == null || error.statusCode != 401) {
                            outer.outer.showError(error)
                        } else {
                            AlertDialog.Builder(outer.outer.activity)
                                    .setMessage(outer.outer.getString("error_no_account"))
                                    .setPositiveButton(outer.outer.getString("button_register")) { _, _ ->
                                        val fragment = RegisterUserFragment.getInstance()
                                        val transaction = outer.outer.activity!!.supportFragmentManager!!.beginTransaction()
                                        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
                                                R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                                        transaction.replace(R.id.container, fragment)
                                        // The registration screen is added to the back stack, so
                                        // Back returns to the current screen.
                                        transaction.addToBackStack(fragment.tag)
                                        transaction.commit()
                                    }
                                    .setNegativeButton(outer.outer.getString("button_cancel"), null)
                                    .show()
                        }
                    } else {
                        // With no parsed error, the connection state chooses the message. The cast
                        // throws if the activity is not a BaseActivity.
                        if (!(outer.outer.activity as BaseActivity).isOnline()) {
                            AlertDialog.Builder(outer.outer.activity)
                                    .setMessage(outer.outer.getString("error_no_connection"))
                                    .setNeutralButton(android.R.string.ok, null)
                                    .show()
                        } else {
                            outer.outer.showError(e)
                        }
                    }
                }
            }

            /**
             * The response carries the verifyRequestId of the started phone login.
             */
            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the OkHttp thread, before switching to the main thread.
                val responseJson = Utils.fromJson(response.body?.string(), JsonObject::class.java)
                BackgroundExecutor.executeOnMainThread {
                    outer.outer.hideLoader("loading")

                    val fragment = ValidatePhoneNumberFragment.getInstance()
                    val args = Bundle()

                    args.putString(
                            outer.outer.getString(R.string.bundle_phone_login_number),
                            outer.outer.currentUser?.phoneNumber)
                    args.putString(
                            outer.outer.getString(R.string.bundle_phone_login_request_id),
                            responseJson?.get("verifyRequestId")?.asString ?: "")
                    fragment.arguments = args
                    val transaction = outer.outer.activity!!.supportFragmentManager.beginTransaction()
                    transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
                            R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                    transaction.replace(R.id.container, fragment)
                    transaction.addToBackStack(fragment.tag)
                    transaction.commit()
                }
            }
        })
    }
}
