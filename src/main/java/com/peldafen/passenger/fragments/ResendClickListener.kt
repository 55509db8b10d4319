/*
 * A click asks the backend for a new phone token for the fragment's current user, and
 * ResendCallback reports the result on that fragment.
 */
package com.peldafen.passenger.fragments

import android.view.View

import com.peldafen.passenger.data.managers.Backend

class ResendClickListener(val fragment: ValidatePhoneNumberFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        Backend.getDefault().get(
            "users",
            fragment.currentUser?.getId(),
            "resendPhoneToken",
            ResendCallback(this)
        )
    }
}
