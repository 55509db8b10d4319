/*
 * Applies a country picked in the dialog to the login fragment reached through the parent
 * listener: the clicked index selects the adapter item, which sets the flag image and mCountry,
 * and then any phone number already typed is reformatted.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import com.peldafen.passenger.R

class CountryClickListener(val parent: LoginCountryPickerListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        val fragment = parent.fragment

        // The flag is found by asking the adapter for the chosen item's resource of type drawable.
        fragment.view!!.findViewById<ImageView>(R.id.flag).setImageResource(fragment.mAdapter.getResId(fragment.mAdapter.getItem(i), "drawable"))
        fragment.mCountry = fragment.mAdapter.getItem(i)

        val phoneField = fragment.view!!.findViewById<TextInputEditText>(R.id.phone_number)
        val text = fragment.view!!.findViewById<TextInputEditText>(R.id.phone_number)?.text.toString()

        // Reformat the already entered number for the newly chosen country
        if (text.trim { it <= ' ' }.isNotEmpty()) {
            if (phoneField != null) {
                phoneField.setText(fragment.formatNumber(fragment.view!!.findViewById<TextInputEditText>(R.id.phone_number)?.text.toString().trim()))
            }
        }
    }

}
