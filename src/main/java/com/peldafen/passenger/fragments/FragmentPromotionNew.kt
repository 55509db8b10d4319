/*
 * Shows one voucher field and sends its code to the backend's coupons/check. Both okhttp callbacks
 * switch to the main thread through BackgroundExecutor before touching the loader or showing
 * messages. Success posts a sticky CouponEvent, so a subscriber that registers later still
 * receives it, and then pops this screen. Any failure keeps the screen open and shows a message.
 * The menu button pops the back stack without posting anything.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Coupon
import com.peldafen.passenger.events.CouponEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.util.Locale

/**
 * Takes another voucher code while booking, after a promotion code was refused. The code is
 * checked with the backend, and a valid coupon goes back to the summary as a sticky CouponEvent.
 */
class FragmentPromotionNew : BaseFragment() {
    companion object {
        /**
         * This is a getter, not a stored value, so each read builds a new fragment.
         */
        val instance: FragmentPromotionNew
            get() = FragmentPromotionNew()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_promotion_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.voucher_title).text = getString("coupon_code")
        view.findViewById<EditText>(R.id.voucher_code).hint = getString("enter_coupon")
        view.findViewById<Button>(R.id.voucher_apply).text = getString("use_coupon")
        view.findViewById<Button>(R.id.voucher_apply).setOnClickListener { checkVoucher() }
        view.findViewById<FloatingActionButton>(R.id.menu_button).setOnClickListener { activity?.supportFragmentManager?.popBackStack() }
    }

    /**
     * Sends the code, upper-cased and trimmed, to coupons/check. A refusal names the reason when
     * the backend gives a known one.
     */
    private fun checkVoucher() {
        // Locale.ROOT keeps upper-casing independent of the device language. Trimming follows, so
        // " abc " becomes "ABC", and a code of only spaces becomes empty and sends no request.
        val code = requireView().findViewById<EditText>(R.id.voucher_code).text.toString().uppercase(Locale.ROOT).trim()
        if (code.isEmpty()) return

        showLoader("loading")
        Backend.getDefault().post("coupons/check", arrayListOf("couponCode"), arrayListOf(code), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The failure's message is parsed as an APIError. When that gives null, the
                // exception itself is shown instead.
                val error = Utils.fromJson(e.message, APIError::class.java)
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")
                    when {
                        error == null -> showError(e)
                        "COUPON_EXPIRED".equals(error.code, ignoreCase = true) -> showMessage(getString("coupon_expired"))
                        "COUPON_USED".equals(error.code, ignoreCase = true) -> showMessage(getString("coupon_already_used"))
                        else -> showMessage(getString("coupon_failed"))
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                val coupon = Utils.fromJson(response.body?.string(), Coupon::class.java)
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")
                    // A body that yields no coupon, or a coupon whose amount Utils.isNull judges
                    // missing, is treated as a refusal.
                    if (coupon == null || Utils.isNull(coupon.amount)) {
                        showMessage(getString("coupon_failed"))
                    } else {
                        // The coupon's id is passed as couponId, replacing CouponEvent's default
                        // of the coupon's couponId.
                        EventBus.getDefault().postSticky(CouponEvent(coupon, coupon.id))
                        activity?.supportFragmentManager?.popBackStack()
                    }
                })
            }
        })
    }
}
