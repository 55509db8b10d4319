package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Order
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.events.Event3DSAuth
import com.peldafen.passenger.events.NavigationEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.IOException

/**
 * Validates the credit card with 3-D Secure before a metered ride is booked on it. Continue stores
 * the booking choices on the order's ride, authorises the order's card payment (opening the
 * issuer's check when the card asks for one) and books the order once the card is authorised.
 */
class ThreeDSSetupFragment : BaseFragment() {
    companion object {
        val instance: ThreeDSSetupFragment
            get() = ThreeDSSetupFragment()

        /**
         * What a ride paid on completion reserves on the card, as the summary does.
         */
        private const val PRE_AUTHORISATION_AMOUNT = "3000"
    }

    /**
     * The booking choices from the summary (vehicle, amount, note, payment trigger, coupon).
     */
    private lateinit var mRide: Ride
    private var mOrderId: String? = null
    private var mPayment: Payment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRide = requireArguments().getSerializable(getString(R.string.bundle_order_ride)) as Ride
        mOrderId = OrderManager.getInstance().currentOrderId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_3ds_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.setup_title).text = getString("attention")
        view.findViewById<TextView>(R.id.setup_message).text = getString("creditcard_book_message")
        view.findViewById<Button>(R.id.setup_continue).text = getString("continue")
        view.findViewById<Button>(R.id.setup_continue).setOnClickListener { storeRide() }
        view.findViewById<Button>(R.id.setup_cancel).text = getString("cancel")
        view.findViewById<Button>(R.id.setup_cancel).setOnClickListener { activity?.supportFragmentManager?.popBackStack() }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Looks up the order's ride and stores the booking choices on it, then goes on to the payment.
     */
    private fun storeRide() {
        showLoader("loading")
        Backend.getDefault().get("orders", mOrderId, arrayListOf("filter"), arrayListOf("{\"include\":\"rides\"}"), step { json ->
            val order = Utils.fromJson(json, Order::class.java) as Order
            Backend.getDefault().patch("rides", mRide, order.rides[0].id, step { getPayment() })
        })
    }

    /**
     * Uses the order's payment when it has one, otherwise creates the card payment for it.
     */
    private fun getPayment() {
        Backend.getDefault().get("orders", mOrderId, "payments", object : Callback {
            override fun onResponse(call: Call, response: Response) {
                mPayment = Utils.fromJson(response.body?.string(), Payment::class.java) as? Payment
                authorise()
            }

            override fun onFailure(call: Call, e: IOException) {
                // The card is the stored default payment data, as the summary offered it.
                val defaultMethod = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject::class.java)
                val payment = Payment()
                payment.paymentMethodId = getString(R.string.adyen_cc_db_id)
                payment.paymentDataId = defaultMethod?.get(getString(R.string.bundle_paymentdata_id))?.asString
                payment.orderId = mOrderId
                payment.amount = PRE_AUTHORISATION_AMOUNT
                payment.userId = Backend.getDefault().userManager.currentUserId
                Backend.getDefault().post("payments", payment, step { json ->
                    mPayment = Utils.fromJson(json, Payment::class.java) as? Payment
                    authorise()
                })
            }
        })
    }

    /**
     * Authorises the payment. A card that asks for 3-D Secure opens the issuer's page, whose answer
     * comes back as an Event3DSAuth.
     */
    private fun authorise() {
        Backend.getDefault().post("payments", mPayment?.id + "/authorize", step { json ->
            val result = Utils.fromJson(json, JsonObject::class.java) as JsonObject
            if ("RedirectShopper".equals(result.get("resultCode")?.asString, ignoreCase = true)) {
                BackgroundExecutor.executeOnMainThread(Runnable { openIssuerPage(result) })
            } else {
                processOrder()
            }
        })
    }

    private fun openIssuerPage(result: JsonObject) {
        hideLoader("loading")
        val fragment = Fragment3DSWebview.getInstance()
        val bundle = Bundle()
        bundle.putString(getString(R.string.bundle_action_url), result.get("issuerUrl").asString)
        bundle.putString(getString(R.string.bundle_md), result.get("md").asString)
        bundle.putString(getString(R.string.bundle_pa_req), result.get("paRequest").asString)
        bundle.putString(getString(R.string.bundle_redirect_url), getString(R.string.payment_return_url_scheme) + "://")
        fragment.arguments = bundle

        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(Application.ADYEN_3DS)
        transaction.commit()
    }

    /**
     * The issuer's answer: sent to authorize3d, and a passed check books the order.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: Event3DSAuth) {
        EventBus.getDefault().removeStickyEvent(event)
        showLoader("loading")

        val payload = JsonObject()
        payload.addProperty("md", event.md)
        payload.addProperty("paResponse", event.paRes)
        Backend.getDefault().post("payments", payload, mPayment?.id + "/authorize3d", object : Callback {
            override fun onResponse(call: Call, response: Response) {
                processOrder()
            }

            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")
                    val dialog = AlertDialog.Builder(requireContext())
                    dialog.setTitle(getString("adyen_validation_error"))
                    dialog.setMessage(getString("3ds_auth_error"))
                    dialog.setNegativeButton(getString("ok"), null)
                    dialog.show()
                })
            }
        })
    }

    /**
     * Books the order and opens the active ride, as the summary does after payment.
     */
    private fun processOrder() {
        Order().process(mOrderId, step { json ->
            val order = Utils.fromJson(json, Order::class.java) as Order
            Backend.getDefault().orderManager.setCurrentOrderId(null)
            Backend.getDefault().orderManager.setCurrentRideId(null)

            val ride = order.rides[0]
            ride.order = order
            val bundle = Bundle()
            bundle.putSerializable(getString(R.string.bundle_ride), ride)
            bundle.putBoolean(getString(R.string.bundle_menu_burger), true)
            EventBus.getDefault().postSticky(NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment,
                    R.id.container, animlist, false, bundle))
            hideLoader("loading")
        })
    }

    /**
     * A callback that hands the answer's body to next, and shows the error of a failed call.
     */
    private fun step(next: (String?) -> Unit) = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            next(response.body?.string())
        }

        override fun onFailure(call: Call, e: IOException) {
            val error = Utils.fromJson(e.message, APIError::class.java) as? APIError
            BackgroundExecutor.executeOnMainThread(Runnable {
                hideLoader("loading")
                if (error == null || showError(error) == null) showError(e)
            })
        }
    }
}
