/*
 * An OkHttp callback for a ride request. On success it parses the body into a Ride, stores it as
 * mRide on the summary and calls processOrderRequest. On failure it only hides the loader, and
 * that step is posted to the main thread.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Ride
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class RideResponseCallback(private val callback: ActivityResultCallback) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            BackgroundExecutor.executeOnMainThread(Runnable { callback.summary.hideLoader("loading") })
        }

        override fun onResponse(call: Call, response: Response) {
            callback.summary.mRide = Utils.fromJson(response.body!!.string(), Ride::class.java)!!
            callback.summary.processOrderRequest()
        }
    }
