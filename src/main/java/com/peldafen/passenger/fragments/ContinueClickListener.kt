package com.peldafen.passenger.fragments

import android.view.View

/**
 * The continue button: starts the phone login on the login screen, and registers (or saves) the
 * user on the register screen.
 */
class ContinueClickListener private constructor(listener: View.OnClickListener) : View.OnClickListener by listener {

    /**
     * Every click goes to the listener picked here. The private constructor limits the choice to
     * these two screens.
     */
    constructor(fragment: LoginFragment) : this(LoginButtonClickListener(fragment))

    constructor(fragment: RegisterUserFragment) : this(PhoneSubmitListener(fragment))
}
