/*
 * Starts phone-number login when the button is tapped: it shows the loader, posts the trimmed
 * number as phoneNumber to the backend's users startPhoneNumberLogin call, and hands the reply to
 * PhoneLoginCallback, whose success path hides the loader.
 */
package com.peldafen.passenger.fragments

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.data.managers.Backend

class LoginButtonClickListener(val fragment: LoginFragment) : View.OnClickListener {

    override fun onClick(view: View?) {

        fragment.showLoader("loading")
        //Make network request with phone data
        val phoneJson = JsonObject()
        phoneJson.addProperty("phoneNumber", fragment.view!!.findViewById<TextInputEditText>(R.id.phone_number).text.toString().trim())
        Backend.getDefault().post("users", phoneJson, "startPhoneNumberLogin", callback = PhoneLoginCallback(this))
    }

}
