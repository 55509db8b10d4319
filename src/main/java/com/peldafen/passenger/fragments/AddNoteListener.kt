/*
 * Edits the note on the summary screen through a dialog. On click it builds a text field and
 * prefills it from the add_note view. It shows the field with the add_note_placeholder hint, and
 * on OK it writes the entered text back into that same view. Cancel only closes the dialog.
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

class AddNoteListener(fragment: FragmentSummary) : View.OnClickListener {

    private val fragment: FragmentSummary = fragment

    override fun onClick(v: View) {
        val noteInputLayout = TextInputLayout(fragment.requireContext())
        val noteInputEditText = TextInputEditText(fragment.requireContext())

        noteInputEditText.setTextColor(ContextCompat
            .getColor(fragment.requireContext(), R.color.text_app_primary))


        val addNoteTextView = fragment.requireView().findViewById<TextView>(R.id.add_note)
        // The view's existing text becomes the starting value, so reopening the dialog continues
        // the last saved note.
        noteInputEditText.setText(addNoteTextView.getText())
        noteInputLayout.hint = fragment.getString("add_note_placeholder")
        noteInputLayout.setPadding(Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12), Utils.dpToPx(12))
        noteInputLayout.addView(noteInputEditText)

        val builder = AlertDialog.Builder(fragment.requireContext())
        builder.setView(noteInputLayout)
        // The label is lowercased first and then passed to Utils.capitaliseString, in the same way
        // as the flight number dialog.
        builder.setPositiveButton(Utils.capitaliseString(fragment.getString("ok")!!.lowercase(Locale.getDefault())), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val note = fragment.requireView().findViewById<TextView>(R.id.add_note)
                // The Editable is copied into a String, so the view keeps the text after the
                // dialog and its field are gone.
                note.text = "${noteInputEditText.text}"
            }
        })
        // With no listener, Cancel discards whatever was typed.
        builder.setNegativeButton(Utils.capitaliseString(fragment.getString("cancel")), null)
        builder.show()
    }
}
