package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.models.APIError
import java.io.IOException

/**
 * Shows on the main thread why the ride update failed: the backend's error, or the exception when
 * the error carries no message.
 */
internal class FragmentSummaryOrderRideFailureTask(private val callback: FragmentSummaryOrderRideCallback,
        private val error: APIError?, private val e: IOException) : Runnable {

    override fun run() {
        // showError(error) returning null means the error had nothing to show, so the exception's
        // message is shown instead.
        if (error == null || callback.summary.showError(error) == null) {
            callback.summary.showError(e)
        }
    }
}
