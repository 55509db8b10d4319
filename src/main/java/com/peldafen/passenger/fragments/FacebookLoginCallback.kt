/*
 * Receives the outcome of a Facebook login for LoginFragment: a cancel is only logged, an error is
 * logged and shown in a dialog with one OK button, and a success starts an asynchronous Graph "me"
 * request whose answer goes to FacebookMeCallback along with this callback and the login result.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult

/**
 * The Facebook login callback that LoginFragment registers in onCreate.
 */
class FacebookLoginCallback(val fragment: LoginFragment) : FacebookCallback<LoginResult> {

    override fun onCancel() {
        Log.i("login", "cancel")
    }

    override fun onError(error: FacebookException) {
        Log.i("login", "error")
        AlertDialog.Builder(fragment.activity)
                .setMessage(error.localizedMessage)
                .setNeutralButton(android.R.string.ok, null).show()
    }

    override fun onSuccess(result: LoginResult?) {
        GraphRequest.newMeRequest(result?.accessToken, FacebookMeCallback(this, result)).executeAsync()
    }

}
