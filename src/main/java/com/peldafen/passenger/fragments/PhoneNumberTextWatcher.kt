package com.peldafen.passenger.fragments

import android.text.Editable
import android.text.TextWatcher

/**
 * Watches the login screen's phone field while the user types. It leaves the text as typed: the
 * number is formatted only when the field loses focus.
 */
class PhoneNumberTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * All three callbacks are empty, so attaching this watcher changes neither the text nor the
     * cursor.
     */
    override fun afterTextChanged(s: Editable?) {}
}
