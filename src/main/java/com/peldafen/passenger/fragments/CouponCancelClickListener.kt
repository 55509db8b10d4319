package com.peldafen.passenger.fragments

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor

/**
 * Handles a click in the coupon dialog by dropping the promotion coupon argument
 */
internal class CouponCancelClickListener(
        private val summary: FragmentSummary,
        private val alert: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {

        BackgroundExecutor.executeOnMainThread {
            // Removing the coupon argument stops the summary screen from offering the same coupon
            // again.
            summary.arguments?.remove(summary.getString(R.string.bundle_promotion_coupon))

            alert.dismiss()
        }
    }

}
