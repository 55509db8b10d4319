package com.peldafen.passenger.fragments

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of the backend login that follows a Google sign-in: a failure goes to SignInFailureAction
 * on the main thread, a login to SignInResultCallback, which stores the session and navigates on.
 */
internal class SignInCallback(val fragment: LoginFragment, val task: Task<GoogleSignInAccount>) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        val apiError = Utils.fromJson(e.message, APIError::class.java)
        // apiError is null when the failure message is not an APIError; SignInFailureAction then
        // receives null.
        BackgroundExecutor.executeOnMainThread(SignInFailureAction(this, apiError))
    }

    override fun onResponse(call: Call, response: Response) {
        // A success is processed by SignInResultCallback on the same network thread, with the same
        // Google sign-in task.
        SignInResultCallback(fragment, task).onResponse(call, response)
    }
}
