/*
 * Handles the outcome of the phone-token resend request that ResendClickListener issues. Any
 * response that arrives shows the resend-message dialog, and a failure shows an error on the
 * listener's fragment. OkHttp calls back off the UI thread, so both paths hand their UI work to
 * BackgroundExecutor.executeOnMainThread.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError

import androidx.appcompat.app.AlertDialog

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ResendCallback(private val listener: ResendClickListener) : Callback {
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        BackgroundExecutor.executeOnMainThread(Runnable {
            val okBuilder = AlertDialog.Builder(listener.fragment.requireContext())
            okBuilder.setMessage(listener.fragment.getString("sms_resend"))
            okBuilder.setPositiveButton(listener.fragment.getString("ok"), null)
            okBuilder.show()
        })
    }

    override fun onFailure(call: Call, e: IOException) {
        // The exception message is parsed as an APIError JSON body; when that yields null, the raw
        // exception is shown instead.
        val error: APIError? = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread(Runnable {
            if (error != null) {
                listener.fragment.showError(error)
            } else {
                listener.fragment.showError(e)
            }
        })
    }
}
