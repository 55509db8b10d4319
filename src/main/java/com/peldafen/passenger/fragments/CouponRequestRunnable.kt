/*
 * Checks a coupon with a GET on "coupon", sending the given parameter and value lists, and shows
 * the result in the coupon dialog. A failure hides the loader, shows the declined image and both
 * buttons, and sets red text chosen by the error code. A success stores the coupon and marks it
 * active on the OkHttp thread, then shows the accepted state in green. After a delay it closes the
 * dialog and hands the coupon to the ride and the vehicle adapter.
 */
package com.peldafen.passenger.fragments

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Coupon
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Coupon Validation
 */
internal class CouponRequestRunnable(
        private val summary: FragmentSummary,
        private val parameter: ArrayList<String>,
        private val value: ArrayList<String>,
        private val alert: AlertDialog) : Runnable {

    override fun run() {
        Backend.getDefault().get("coupon", parameter, value, object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                // The message is parsed on the OkHttp thread, and only the result is used inside
                // the main-thread block.
                val error = Utils.fromJson(e.message, APIError::class.java)

                BackgroundExecutor.executeOnMainThread {
                    alert.findViewById<ProgressBar>(R.id.coupon_loader)?.visibility = View.GONE

                    alert.findViewById<ImageView>(R.id.coupon_result_img)?.visibility = View.VISIBLE
                    alert.findViewById<ImageView>(R.id.coupon_result_img)?.setImageResource(R.drawable.ic_coupon_declined)

                    // Only the failure path shows these buttons; on success the dialog closes by
                    // itself.
                    alert.findViewById<Button>(R.id.cancel)?.visibility = View.VISIBLE
                    alert.findViewById<Button>(R.id.continue_booking)?.visibility = View.VISIBLE

                    alert.findViewById<TextView>(R.id.coupon_result_text)?.setTextColor(ContextCompat.getColor(summary.requireContext(), R.color.red))

                    if (error is APIError) {
                        // Codes are compared ignoring case, so "coupon_used" also matches
                        // COUPON_USED; any other code, including null, gets the generic
                        // coupon_failed text.
                        if ("COUPON_EXPIRED".equals(error.code, ignoreCase = true)) {
                            alert.findViewById<TextView>(R.id.coupon_result_text)?.text = summary.getString("coupon_expired")
                        } else if ("COUPON_USED".equals(error.code, ignoreCase = true)) {
                            alert.findViewById<TextView>(R.id.coupon_result_text)?.text = summary.getString("coupon_already_used")
                        } else {
                            alert.findViewById<TextView>(R.id.coupon_result_text)?.text = summary.getString("coupon_failed")
                        }
                    } else {
                        // A message that is not APIError JSON leaves the declined image and red
                        // colour in place but the text unchanged, and the error is shown by the
                        // summary instead.
                        summary.showError(e)
                    }
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {

                val json = response.body?.string()

                // An unparsable body leaves mCoupon null, yet mCouponActive is still set to true.
                summary.mCoupon = Utils.fromJson(json, Coupon::class.java)
                summary.mCouponActive = true

                BackgroundExecutor.executeOnMainThread {
                    alert.findViewById<ProgressBar>(R.id.coupon_loader)?.visibility = View.GONE

                    alert.findViewById<ImageView>(R.id.coupon_result_img)?.visibility = View.VISIBLE
                    alert.findViewById<ImageView>(R.id.coupon_result_img)?.setImageResource(R.drawable.ic_coupon_accepted)

                    alert.findViewById<TextView>(R.id.coupon_result_text)?.text = summary.getString("coupon_applied")
                    alert.findViewById<TextView>(R.id.coupon_result_text)?.setTextColor(ContextCompat.getColor(summary.requireContext(), R.color.green))

                    // This second post waits 1250 ms, so the accepted state stays visible for
                    // about a second and a quarter before the dialog closes.
                    BackgroundExecutor.executeOnMainThread({
                        alert.dismiss()

                        summary.mRide.apply {
                            // A null mCoupon puts a null couponId on the ride.
                            couponId = summary.mCoupon?.couponId
                        }

                        // The adapter gets the same coupon object, which may be null, and is then
                        // redrawn in full.
                        summary.vehicleAdapter?.setCoupon(summary.mCoupon)
                        summary.vehicleAdapter?.notifyDataSetChanged()
                    }, 1250L)
                }
            }
        })
    }

}
