package com.peldafen.passenger.fragments

import androidx.appcompat.app.AlertDialog
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Order
import com.peldafen.passenger.data.models.Payment
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the payment response; a captured or completed payment starts the order step unless one
 * is already in progress.
 */
class FragmentSummaryProcessPaymentCallback(val summary: FragmentSummary) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Does nothing once the fragment has no activity, since the dialogs below need a context.
        if (summary.activity == null) {
            return
        }

        val error = Utils.fromJson(e.message, APIError::class.java)
        summary.mProcessingPayment = false
        summary.hideLoader("loading")

        // OkHttp calls back on a worker thread, so the dialogs are shown on the main thread.
        // A fraud message is checked before the APIError branch, so it always gets the try-cash
        // dialog; a failure without a message goes on to the branches below.
        BackgroundExecutor.executeOnMainThread(Runnable {
            if (e.message?.contains("FRAUD") == true) {
                val builder = AlertDialog.Builder(summary.requireContext())
                builder.setMessage(summary.getString("payment_failed_try_cash"))
                builder.setPositiveButton(summary.getString("ok"), null)
                builder.show()
            } else if (error != null) {
                // Validation errors are matched by exact message, substring, or a callback error
                // in the raw exception text.
                if("ADYEN_VALIDATION" == error.message || (error.message != null && error.message!!.contains("ADYEN_VALIDATION")) || (e.message != null && e.message!!.contains("ADYEN_CALLBACK_ERROR"))) {
                    val builder = AlertDialog.Builder(summary.requireContext())
                    builder.setTitle(summary.getString("adyen_validation_error"))
                    builder.setMessage(summary.getString("adyen_validation_message"))
                    builder.setPositiveButton(summary.getString("ok"), null)
                    builder.show()
                } else {
                    summary.showError(error)
                }
            } else {
                summary.showError(e)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body!!.string()
        summary.mProcessingPayment = false
        // A body that does not parse leaves mPayment null, and the status check below then returns
        // early.
        summary.mPayment = Utils.fromJson(json, Payment::class.java)

        if ("captured" != summary.mPayment?.status && "completed" != summary.mPayment?.status) {
            return
        }

        // mProcessingOrder guards against starting the order twice.
        if (!summary.mProcessingOrder) {
            // For an alternative vehicle type the current order is first patched with that type's
            // company id; the patch callback then sends the order request.
            if (summary.mRide.onDemand && summary.mSelectedVehicleType != null && summary.mSelectedVehicleType!!.isAlternative) {
                val order = OrderManager.getInstance().currentOrder
                val orderRequest = Order()
                orderRequest.companyId = summary.mSelectedVehicleType?.companyId

                Backend.getDefault().patch(
                    "orders", orderRequest,
                    order.id, FragmentSummaryOrderPatchCallback(this)
                )

                return
            }

            // On-demand rides go through processOrderRequest, scheduled rides through
            // processOrder.
            if (summary.mRide.onDemand) {
                summary.processOrderRequest()
            } else {
                summary.processOrder()
            }
        }
    }
}
