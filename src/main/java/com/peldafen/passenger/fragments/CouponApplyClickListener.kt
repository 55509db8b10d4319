/*
 * Handles a click on the coupon dialog's apply button. On the main thread it closes the dialog,
 * pops the fragment back stack, and shows the promotion overview in the container as a new
 * back-stack entry.
 */
package com.peldafen.passenger.fragments

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor

/**
 * Handles a click in the coupon dialog by opening the promotion overview
 */
internal class CouponApplyClickListener(
        private val summary: FragmentSummary,
        private val alert: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {

        BackgroundExecutor.executeOnMainThread {
            alert.dismiss()

            val fragmentPromotion = FragmentPromotionOverview.getInstance()

            // The stack is popped down to and including the entry with id 0, and this is queued
            // before the new transaction. A null activity skips both the pop and the transaction.
            summary.activity?.supportFragmentManager?.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            summary.activity?.supportFragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
                replace(R.id.container, fragmentPromotion)
                addToBackStack(null)
                commit()
            }
        }

    }

}
