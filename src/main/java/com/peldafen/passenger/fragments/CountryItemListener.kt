package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.view.View

/**
 * Opens the country list of the register screen; FlagSelectedListener applies the chosen country.
 */
internal class CountryItemListener(val outer: RegisterUserFragment) : View.OnClickListener {

    /**
     * The list comes from outer.mAdapter. FlagSelectedListener receives this listener, whose outer
     * is the register fragment.
     */
    override fun onClick(v: View?) {
        AlertDialog.Builder(outer.activity)
                .setAdapter(outer.mAdapter, FlagSelectedListener(this))
                .show()
    }
}
