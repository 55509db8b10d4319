package com.peldafen.passenger.fragments

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatEditText
import com.peldafen.passenger.R
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.User

/**
 * The register button. With every field valid and the terms accepted it registers a new user
 * (PhoneSubmitCallback then starts the phone login), or, when a user is already known, saves the
 * changed fields to that user (PhoneVerifyCallback); otherwise it says which field is wrong.
 */
class PhoneSubmitListener(val outer: RegisterUserFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val view = outer.requireView()
        val phoneField = view.findViewById<AppCompatEditText>(R.id.register_phone_number)
        // Formatting again updates the number's validity even when the field never lost focus.
        phoneField.setText(outer.formatNumber(phoneField.text.toString().trim()))

        // Only the first failing check is reported, in this order: terms, names, phone number,
        // email.
        if (!view.findViewById<CheckBox>(R.id.terms_checkbox).isChecked) {
            outer.showMessage(outer.getString("terms_not_accepted"))
        } else if (!outer.mValidFirstName || !outer.mValidLastName) {
            outer.showMessage(outer.getString("error_invalid_name"))
        } else if (!outer.mValidPhoneNumber) {
            outer.showMessage(outer.getString("error_invalid_phonenumber"))
        } else if (!outer.mValidEmail) {
            outer.showMessage(outer.getString("error_invalid_email"))
        } else {
            // Read after the reformat above, so the number that is sent is the formatted one.
            val phone = phoneField.text.toString().trim()
            val user = User()
            user.firstName = view.findViewById<AppCompatEditText>(R.id.register_firstname).text.toString().trim()
            user.lastName = view.findViewById<AppCompatEditText>(R.id.register_lastname).text.toString().trim()
            user.phoneNumber = phone
            user.email = view.findViewById<AppCompatEditText>(R.id.register_email).text.toString().trim()

            // The loader starts only after every check has passed, so a rejected form never shows
            // it.
            outer.showLoader("loading")
            val currentUser = outer.currentUser
            // A known user is updated by its id rather than created again; PhoneVerifyCallback
            // receives the number to verify.
            if (currentUser != null) {
                Backend.getDefault().patch("users", user, currentUser.id, PhoneVerifyCallback(this, phone))
            } else {
                Backend.getDefault().post("users", user, PhoneSubmitCallback(this))
            }
        }
    }
}
