package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import java.io.IOException

/**
 * Shows on the main thread why the promotions could not be loaded: the backend's error, or the
 * exception when the error carries no message.
 */
internal class PromotionsFailureTask(private val fragment: FragmentPromotionOverview, private val e: IOException) : Runnable {

    override fun run() {
        // Parsed on the main thread; a message that is not an APIError gives null, and then the
        // exception is shown instead.
        val error = Utils.fromJson(e.message, APIError::class.java)
        if (error == null || fragment.showError(error) == null) {
            fragment.showError(e)
        }
    }
}
