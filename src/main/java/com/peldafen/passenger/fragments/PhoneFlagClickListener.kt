package com.peldafen.passenger.fragments

import android.view.View

/**
 * Tap on the phone number's flag: opens the country list of the login or the register screen.
 */
class PhoneFlagClickListener private constructor(listener: View.OnClickListener) : View.OnClickListener by listener {

    /**
     * Login and register keep separate country pickers; every click is delegated to the picker
     * chosen here.
     */
    constructor(fragment: LoginFragment) : this(LoginCountryPickerListener(fragment))

    constructor(fragment: RegisterUserFragment) : this(CountryItemListener(fragment))
}
