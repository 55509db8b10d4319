package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.view.View

/**
 * Opens the country list of the login screen; CountryClickListener applies the chosen country.
 */
class LoginCountryPickerListener(val fragment: LoginFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The dialog lists the countries of mAdapter; a tap goes to CountryClickListener together
        // with this listener.
        AlertDialog.Builder(fragment.activity)
                .setAdapter(fragment.mAdapter, CountryClickListener(this))
                .show()
    }
}
