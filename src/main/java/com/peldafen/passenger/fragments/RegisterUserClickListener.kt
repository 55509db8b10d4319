/*
 * Opens user registration from the dialog shown after a failed phone login: it follows the parent
 * links back to the login fragment, passes the typed, trimmed number to RegisterUserFragment, and
 * swaps that fragment into the container with custom animations and a back-stack entry.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import android.os.Bundle
import com.google.android.material.textfield.TextInputEditText
import com.peldafen.passenger.R

class RegisterUserClickListener(val parent: PhoneLoginFailureAction) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        val fragment = parent.parent.parent.fragment
        val registerUserFragment = RegisterUserFragment.getInstance()

        val bundle = Bundle()
        bundle.putString(fragment.getString(R.string.bundle_phone_login_number), fragment.view!!.findViewById<TextInputEditText>(R.id.phone_number)?.text.toString().trim())
        registerUserFragment.arguments = bundle
        val transaction = fragment.activity?.supportFragmentManager!!.beginTransaction()
        // The last two animations play when the back stack is popped to return to the login
        // screen.
        transaction.setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit,R.anim.fragment_enter_backstack,R.anim.fragment_exit_backstack)

        transaction.replace(R.id.container, registerUserFragment)
        transaction.addToBackStack(registerUserFragment.tag)
        transaction.commit()

    }

}
