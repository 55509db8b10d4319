/*
 * Saves the full response body text under the company string preference, and a failed request
 * leaves that preference untouched.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CompanyCallback internal constructor() : Callback {
    override fun onResponse(call: Call, response: Response) {
        // The body is read completely into one string, and the !! throws if the response carries
        // no body.
        Application.setPrefString(R.string.shared_pref_company, response.body!!.string())
    }

    override fun onFailure(call: Call, e: IOException) {

    }
}
