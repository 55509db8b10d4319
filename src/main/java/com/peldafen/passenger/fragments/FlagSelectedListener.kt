/*
 * Handles a tap on a country entry in a dialog, where i is the tapped row. It loads that country's
 * flag drawable into the phone flag image with Picasso and records the country on the owning
 * fragment, reached through outer.outer. If the phone field already holds text, it re-runs the
 * fragment's formatNumber on it.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.squareup.picasso.Picasso
import com.peldafen.passenger.R

/**
 * Shows the flag of the chosen country and reformats the entered phone number for it.
 */
internal class FlagSelectedListener(private val outer: CountryItemListener) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // If mAdapter is null, resource id 0 is passed to Picasso instead of a looked-up drawable
        // id.
        Picasso.with(outer.outer.activity)
                .load(if (outer.outer.mAdapter != null)
                    outer.outer.mAdapter!!.getResId(outer.outer.mAdapter!!.getItem(i), "drawable")
                else
                    0)
                .into(outer.outer.view!!.findViewById(R.id.register_phone_flag) as ImageView)
        // When mAdapter is null, the safe call leaves mCountry null.
        outer.outer.mCountry = outer.outer.mAdapter?.getItem(i)
        // The trim strips spaces and control characters (every char up to ' '). A missing field or
        // whitespace-only text is left unchanged, so an empty field is never reformatted.
        if (outer.outer.view!!.findViewById<AppCompatEditText>(R.id.register_phone_number) != null &&
                (outer.outer.view!!.findViewById(R.id.register_phone_number) as AppCompatEditText).text.toString().trim { it <= ' ' }.isNotEmpty()) {
            (outer.outer.view!!.findViewById(R.id.register_phone_number) as AppCompatEditText)
                    .setText(
                            outer.outer.formatNumber((outer.outer.view!!.findViewById(R.id.register_phone_number) as AppCompatEditText).text.toString().trim { it <= ' ' }))
        }
    }
}
