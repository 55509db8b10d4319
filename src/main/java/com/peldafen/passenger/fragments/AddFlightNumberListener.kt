/*
 * Lets the user edit the flight number shown on the summary screen through a small dialog. On
 * click it builds a text field, fills it with the current text of the add_flight_number view and
 * shows it in an alert dialog. Pressing OK copies the typed text back into that view, and Cancel
 * leaves the view unchanged.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.peldafen.passenger.R
import com.peldafen.passenger.data.Utils

import java.util.Locale

class AddFlightNumberListener(fragment: FragmentSummary) : View.OnClickListener {

    private val fragment: FragmentSummary = fragment

    override fun onClick(v: View) {
        val flightNumberInputLayout = TextInputLayout(fragment.requireContext())
        val flightNumberInputEditText = TextInputEditText(fragment.requireContext())

        flightNumberInputEditText.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.text_app_primary))

        val flightNumberTextView = fragment.requireView().findViewById<TextView>(R.id.add_flight_number)
        // Prefilling from the view lets the user correct an earlier entry instead of retyping it.
        flightNumberInputEditText.setText(flightNumberTextView.text)
        flightNumberInputLayout.hint = fragment.getString("flight_number")
        // Each side gets 12 dp, converted to pixels by Utils.dpToPx, so the field sits inset
        // inside the dialog.
        flightNumberInputLayout.setPadding(Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12))
        flightNumberInputLayout.addView(flightNumberInputEditText)

        val builder = AlertDialog.Builder(fragment.requireContext())
        builder.setView(flightNumberInputLayout)
        // The OK label is lowercased with the default locale before it is passed to
        // Utils.capitaliseString.
        builder.setPositiveButton(Utils.capitaliseString(fragment.getString("ok")!!.lowercase(Locale.getDefault())), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val flightNumber = fragment.requireView().findViewById<TextView>(R.id.add_flight_number)
                // The view is looked up again when OK is pressed, and the template turns the
                // Editable into a plain String before it is set.
                flightNumber.text = "${flightNumberInputEditText.text}"
            }
        })
        // A null listener makes Cancel only dismiss the dialog.
        builder.setNegativeButton(Utils.capitaliseString(fragment.getString("cancel")), null)
        builder.show()
    }
}
