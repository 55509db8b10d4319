/*
 * Handles the backend reply to the phone login request. A failure has its message parsed as an
 * APIError, which is passed with the exception to PhoneLoginFailureAction on the main thread. A
 * response body that yields a user with an id stores that user in snappyDB and records it as the
 * current user. Then, on the main thread, the loader is hidden and ValidatePhoneNumberFragment
 * replaces the login screen, receiving the number and the verify request id.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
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

class PhoneLoginCallback(val parent: LoginButtonClickListener) : Callback {

    override fun onFailure(call: Call, e: IOException) {

        // The exception message is read as APIError JSON, and the exception itself is also
        // forwarded below.
        val apiError = Utils.fromJson(e.message, APIError::class.java)

        BackgroundExecutor.executeOnMainThread(PhoneLoginFailureAction(this, apiError,e))
    }

    override fun onResponse(call: Call, response: Response) {

        val bodyJson = Utils.fromJson(response.body?.string(), JsonObject::class.java)
        // The parsed body is turned back into a string and parsed a second time as a User.
        val user = Utils.fromJson(bodyJson.toString(), User::class.java)

        if (user != null && user.id != null){
            //Store user in db
            Application.snappyDB.put(user.id,user)
            //Store current user id to use in the rest of the calls
            Application.setPrefString(R.string.shared_pref_current_user_id, user.id)
        }

        // UI work is posted to the main thread because OkHttp calls onResponse on a background
        // thread.
        BackgroundExecutor.executeOnMainThread {
            parent.fragment.hideLoader("loading")
            val validatePhoneFragment = ValidatePhoneNumberFragment.getInstance()

            val bundle = Bundle()
            bundle.putString(parent.fragment.getString(R.string.bundle_phone_login_number), parent.fragment.view!!.findViewById<TextInputEditText>(R.id.phone_number).text.toString().trim())
            // A missing verifyRequestId is passed on as an empty string rather than null.
            bundle.putString(parent.fragment.getString(R.string.bundle_phone_login_request_id), bodyJson?.get("verifyRequestId")?.asString?:"")
            validatePhoneFragment.arguments = bundle
            val transaction = parent.fragment.activity?.supportFragmentManager!!.beginTransaction()
            transaction.setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit,R.anim.fragment_enter_backstack,R.anim.fragment_exit_backstack)
            transaction.replace(R.id.container, validatePhoneFragment)
            transaction.addToBackStack(parent.fragment.getString(R.string.backstack_time_selection))
            transaction.commit()
        }


    }

}
