/*
 * Shows a ride's summary before booking: a map with pickup and destination markers and the route,
 * the vehicle types the backend returns for the ride, and the chosen payment option. Tapping book
 * runs orderRide, which patches the ride. Then onPerformPayment creates or patches a payment and
 * hands off to processPayment, startIdeal, startStripe or authorisePayment, and processOrder ends
 * the booking. Other screens and payment checks report back through sticky EventBus events and
 * onActivityResult, sharing state through fields like mRide, mSelectedVehicleType,
 * mSelectedMethodId and mPayment. The flags gettingVehicles, mProcessingPayment and
 * mProcessingOrder stop a network step from starting twice.
 */
package com.peldafen.passenger.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.stripe.android.ApiResultCallback
import com.stripe.android.CustomerSession
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.StripeError
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.GetDirection
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Coupon
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.data.models.PaymentData
import com.peldafen.passenger.data.models.PaymentMethod
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.data.models.VehicleType
import com.peldafen.passenger.events.AddPolyLineEvent
import com.peldafen.passenger.events.CouponEvent
import com.peldafen.passenger.events.Event3DSAuth
import com.peldafen.passenger.events.EventAddressEdit
import com.peldafen.passenger.events.EventPaymentSuccessful
import com.peldafen.passenger.events.EventPickupTimeEdit
import com.peldafen.passenger.events.PaymentDataSelectedEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import java.io.IOException
import java.util.Locale

/**
 * Expects a serialized Ride under the bundle_ride argument key before onCreate runs; the default
 * payment method stored in shared preferences is read when the object is built.
 */
class FragmentSummary : BaseFragment() {
    /**
     * Each read of instance builds a new fragment, so callers must set arguments on the object
     * they get back rather than read instance again.
     */
    companion object {
        /**
         * Gives Java callers a getter named instance() instead of getInstance().
         */
        @get:JvmName("instance")
        val instance: FragmentSummary
            get() = FragmentSummary()

        /** A new summary, like instance, for callers that call it as a function. */
        fun getInstance(): FragmentSummary = instance
    }

    /**
     * Read from the arguments in onCreate, edited in place by the address and pickup time events,
     * and replaced by the server's copy once orderRide's patch succeeds.
     */
    internal lateinit var mRide: Ride
    /**
     * Set while a vehicle-type patch is in flight so getVehicleTypes ignores calls made meanwhile;
     * both callbacks clear it before checking whether the view still exists.
     */
    internal var gettingVehicles = false
    /**
     * Stays unset until the first non-empty vehicle response, and is kept across view recreation,
     * which is why several places test isInitialized before use.
     */
    internal lateinit var vehicleAdapter: AdapterVehicleNew
    /** Whether vehicleAdapter is set; VehicleTypesCallback makes it with the first vehicle list. */
    internal fun hasVehicleAdapter() = ::vehicleAdapter.isInitialized
    /**
     * Null until a vehicle row is tapped; setupBookButton shows the pick-vehicle state for null
     * and the booking state otherwise.
     */
    internal var mSelectedVehicleType: VehicleType? = null
    /**
     * The payment record the backend returned last; its id builds the paths for process,
     * authorize, authorize3d and createPaymentIntent.
     */
    internal var mPayment: Payment? = null
    /**
     * A stored card or account chosen for the ride, either restored by getDefaultPaymentData or
     * set by PaymentDataSelectedEvent.
     */
    internal var mSelectedPaymentData: PaymentData? = null

    /**
     * The Stripe card object matching the stored or chosen id; only used for display and to decide
     * whether a default still needs restoring.
     */
    internal var mSelectedStripeData: com.stripe.android.model.PaymentMethod? = null
    /**
     * Empty string means no payment method; the book button and onPerformPayment both refuse to
     * continue in that case.
     */
    internal lateinit var mSelectedMethodId: String
    /**
     * The Stripe payment method id that startStripe confirms card payments with; when the method
     * is Stripe the book button and orderRide require it to be non-empty.
     */
    internal var mStripeMethodId: String? = null

    /**
     * Assigned once the map is ready; addMarkers and the vehicle row tap check isInitialized
     * because the map can arrive after the vehicle list.
     */
    internal lateinit var mGoogleMap: GoogleMap
    /**
     * Both markers are replaced by each addMarkers call; addRoute and the zoom in onResume need
     * both to be set.
     */
    internal var mPickupMarker: Marker? = null
    internal var mDestinationMarker: Marker? = null
    /**
     * Polylines drawn from AddPolyLineEvent; an address edit sets it to null so the next addRoute
     * asks for directions again.
     */
    private var mPolyLineList: ArrayList<Polyline>? = null

    /**
     * Set by processOrderRequest and processOrder before their requests, and read by the payment
     * result events so processOrder is not started twice.
     */
    internal var mProcessingOrder = false
    /**
     * Keeps addRoute from starting a second directions request; AddPolyLineEvent and removeRoute
     * clear it.
     */
    private var isGettingDirections = false

    /**
     * Guards processPayment and authorisePayment; processPayment clears it only on failure, so
     * after a successful process later calls are ignored.
     */
    internal var mProcessingPayment = false

    /**
     * Created in onCreate only when the key string is non-empty; onActivityResult and startStripe
     * use it without a check, so they depend on the key being present.
     */
    internal lateinit var stripe: Stripe
    /**
     * Set by CouponEvent; mCouponActive becomes true at the same time and is never cleared in this
     * class.
     */
    internal var mCoupon: Coupon? = null
    internal var mCouponActive = false
    /**
     * Result of calculateDiscount; subtracted from the vehicle amount in orderRide and sent as
     * couponDiscount when a coupon is active.
     */
    private var mDiscount: Long? = null
    private lateinit var mSelectedPaymentDataId: String
    /**
     * Handed to the adapter when it reselects the vehicle; orderRide clears it after the ride
     * patch succeeds.
     */
    internal var mCouponCode: String? = null
    /**
     * Extra cost of the selected payment method, worked out in orderRide and added to a fixed
     * amount.
     */
    private var mTransactionCosts: Long? = null
    /**
     * Adapter position of the tapped row; the selected vehicle type is read back from the adapter
     * at this position.
     */
    internal var mSelectedVehiclePosition: Int = 0
    /**
     * Looked up by id to label the payment option and to find transaction costs; a null list is
     * treated as empty.
     */
    private var mPaymentMethods: ArrayList<PaymentMethod>? = null

    /**
     * Parsed from shared preferences when the fragment is built; with the "{}" default every
     * lookup returns null, so both ids fall back to an empty string, and the non-null assertion
     * throws if parsing fails.
     */
    private val jsonDefaultPaymentMethod: JsonObject =
            Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject::class.java)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_summary_new, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()

        val map = view?.findViewById<MapView>(R.id.map_view)
        map?.onDestroy()
    }

    /**
     * Registers with EventBus here as well as in onResume, since onStop unregisters; sticky events
     * posted by other screens reach this fragment on registration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault()!!.register(this)

        // The cast throws when the ride argument is missing, so the fragment cannot be shown
        // without one.
        mRide = arguments?.getSerializable(getString(R.string.bundle_ride)) as Ride

        // Both ids come from the stored default; mStripeMethodId starts as the stored data id so a
        // remembered Stripe card can be booked without picking it again.
        mSelectedMethodId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentmethod_id))?.asString ?: ""
        mSelectedPaymentDataId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentdata_id))?.asString ?: ""
        mStripeMethodId = mSelectedPaymentDataId

        // The list returned here is used until the callback's parsed list replaces it; the
        // callback runs on an OkHttp thread, and a failed fetch leaves the list as it was.
        mPaymentMethods = Application.getPaymentMethods(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val resultString = response.body?.string()
                val type = object : TypeToken<ArrayList<PaymentMethod>>() {}.type
                @Suppress("UNCHECKED_CAST")
                mPaymentMethods = Utils.fromJson(resultString, type) as ArrayList<PaymentMethod>?
            }

            override fun onFailure(call: Call, e: IOException) {

            }
        })

        // Without a key, stripe stays unset and any later Stripe step would throw when it reads
        // the field.
        val stripeToken = getString(R.string.stripe_live_key)
        if (!Utils.isNull(stripeToken)) {
            stripe = Stripe(requireContext(), stripeToken)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // MapView needs onCreate before getMapAsync; the other lifecycle calls are forwarded in
        // onResume, onStop and onDestroy.
        val map = requireView().findViewById<MapView>(R.id.map_view)
        map?.onCreate(savedInstanceState)

        // Markers need the map, so MapReadyCallback places them once getMapAsync hands it over;
        // tapping one edits that address.
        (requireView().findViewById<View>(R.id.map_view) as MapView).getMapAsync(MapReadyCallback(this))

        (requireView().findViewById<View>(R.id.list_header_text) as TextView).text = getString("list_header_text")

        requireView().findViewById<TextView>(R.id.add_flight_number).hint = getString("flight_number")
        (requireView().findViewById<View>(R.id.add_flight_number) as TextView).setOnClickListener(AddFlightNumberListener(this))

        requireView().findViewById<TextView>(R.id.add_note).hint = getString("add_note_placeholder")
        (requireView().findViewById<View>(R.id.add_note) as TextView).setOnClickListener(AddNoteListener(this))

        // A kept adapter from an earlier view is attached again so the list reappears without
        // waiting for the refetch in onResume.
        if (::vehicleAdapter.isInitialized) {
            val recyclerView = requireView().findViewById<View>(R.id.vehicle_list) as RecyclerView
            recyclerView.adapter = vehicleAdapter
        }

        // Each time a view is created a divider decoration and a vertical LinearLayoutManager are
        // added, since the new RecyclerView has neither.
        val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.horizontal_divider)!!)
        requireView().findViewById<RecyclerView>(R.id.vehicle_list).addItemDecoration(dividerItemDecoration)
        (requireView().findViewById<View>(R.id.vehicle_list) as RecyclerView).layoutManager = LinearLayoutManager(requireContext())

        (requireView().findViewById<View>(R.id.payment_method) as TextView).hint = getString("select_payment_option")

        (requireView().findViewById<View>(R.id.payment_method_edit) as TextView).text = getString("edit")
        // Opens payment settings in ordering mode, passing whether the ride is on demand, whether
        // the vehicle is fixed-price, its currency and, if active, the coupon; the choice comes
        // back as PaymentDataSelectedEvent.
        requireView().findViewById<TextView>(R.id.payment_method_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val fragment = PaymentSettingsFragment.getInstance()
                val args = Bundle()
                args.putBoolean(getString(R.string.bundle_isordering), true)
                args.putBoolean(getString(R.string.bundle_isondemand), mRide.onDemand)
                // False when no vehicle is selected yet, and the currency is then null.
                args.putBoolean(getString(R.string.bundle_fixed_price), mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount)
                args.putString(getString(R.string.bundle_currency_code), mSelectedVehicleType?.currency)
                if (mCouponActive) {
                    args.putSerializable(getString(R.string.current_coupon), mCoupon)
                }
                fragment.arguments = args
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(animlist[0], animlist[1], animlist[2], animlist[3])
                transaction.replace(R.id.container, fragment, "paymentSettings")
                transaction.addToBackStack("paymentSettings")
                transaction.commit()
            }
        })

        (requireView().findViewById<View>(R.id.menu_button) as FloatingActionButton).setOnClickListener { v -> activity!!.supportFragmentManager.popBackStack() }

        (requireView().findViewById<View>(R.id.time_button_container) as ConstraintLayout).setOnClickListener { view ->
            val fragment = FragmentOrder.instance
            val bundle = Bundle()
            bundle.putBoolean("functionalMap", false)
            bundle.putBoolean("setLocation", true)
            bundle.putBoolean(getString(R.string.bundle_edit_pickup_time), true)
            bundle.putBoolean(getString(R.string.bundle_select_time), true)
            // The stored requested date is parsed and moved to the Europe/Amsterdam zone before
            // being passed to the order screen together with the ride.
            val datetime = DateTime.parse(mRide.requestedDate).withZone(DateTimeZone.forID("Europe/Amsterdam"))
            bundle.putSerializable(getString(R.string.bundle_time), datetime)
            bundle.putSerializable(getString(R.string.bundle_ride), mRide)
            fragment.arguments = bundle
            val transaction = activity!!.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
            transaction.replace(R.id.container, fragment)
            transaction.addToBackStack(getString(R.string.backstack_edit_address))
            transaction.commit()
        }

        // When the view is rebuilt, the book button is restored for a vehicle that was already
        // chosen.
        if (mSelectedVehicleType != null) {
            setupBookButton(mSelectedVehicleType)
        }

        // A kept adapter with no rows means the last fetch returned no vehicles, so the empty
        // state and the try-again button are shown again.
        if (::vehicleAdapter.isInitialized) {
            if (vehicleAdapter.itemCount == 0) {
                initNoTaxis()
                setupBookButton(null)
            }
        }
    }

    /**
     * First step when an order request must go through before payment. On success it runs
     * processPayment on the main thread; a failure clears the flag and ends the booking with its
     * error.
     */
    fun processOrderRequest() {
        mProcessingOrder = true
        val orderManager = OrderManager.getInstance()

        val order = orderManager.currentOrder
        order.processRequest(order.id, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The response body is not read; any success moves on to processPayment on the
                // main thread.
                BackgroundExecutor.executeOnMainThread(Runnable { processPayment() })
            }

            override fun onFailure(call: Call, e: IOException) {
                mProcessingOrder = false
                // The exception message may hold a JSON API error; if it cannot be parsed, or
                // showError returns null for it, the exception itself is shown.
                val error = Utils.fromJson(e.message, APIError::class.java)
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")
                    if (error == null || showError(error) == null) showError(e)
                })
            }
        })
    }

    /**
     * Last step of booking. FragmentSummaryProcessOrderCallback finishes it: on success it clears
     * the current order and opens the active ride screen for the booked ride.
     */
    internal fun processOrder() {
        // Setting the flag before the request makes the payment result events skip their own
        // processOrder call while this one runs.
        mProcessingOrder = true
        val orderManager = OrderManager.getInstance()
        val order = orderManager.currentOrder
        order.process(order.id, FragmentSummaryProcessOrderCallback(this))
    }

    /**
     * Stripe's confirmPayment starts an activity whose result comes back here; every result is
     * passed to stripe.onPaymentResult to handle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        stripe.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                val paymentIntent = result.intent
                // Only a Succeeded intent goes on to processOrder; any other status shows the
                // intent's last payment error, or an empty message when there is none.
                if (paymentIntent.status == StripeIntent.Status.Succeeded) {
                    processOrder()
                } else {
                    val error = paymentIntent.lastPaymentError?.message ?: ""

                    hideLoader("loading")

                    val dialog = AlertDialog.Builder(requireContext())
                    dialog.setTitle(getString("error_title"))
                    dialog.setMessage(error)
                    dialog.setPositiveButton(getString("ok"), null)
                    dialog.show()
                }
            }

            // Shows the exception's message in an error dialog after the loader is hidden.
            override fun onError(e: Exception) {
                hideLoader("loading")

                val dialog = AlertDialog.Builder(requireContext())
                dialog.setTitle(getString("error_title"))
                dialog.setMessage(e.message)
                dialog.setPositiveButton(getString("ok"), null)
                dialog.show()
            }
        })
    }

    /**
     * Puts the book button in one of three states: try again when the last fetch found no
     * vehicles, pick a vehicle when vehicleType is null, or book with the given type; the
     * empty-list state wins whatever vehicleType is.
     */
    fun setupBookButton(vehicleType: VehicleType?) {
        if (::vehicleAdapter.isInitialized) {
            if (vehicleAdapter.itemCount == 0) {
                val buttonTitle = requireView().findViewById<TextView>(R.id.button_title)
                if (buttonTitle != null) {
                    buttonTitle.text = getString("try_again")
                }

                val bookButton = requireView().findViewById<ConstraintLayout>(R.id.book_button)
                if (bookButton != null) {
                    bookButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Tapping try again fetches the vehicle types again through
                            // getVehicleTypes.
                            getVehicleTypes()
                        }
                    })
                }

                val orderTimeContainer = requireView().findViewById<ConstraintLayout>(R.id.time_button_container)
                if (orderTimeContainer != null) {
                    orderTimeContainer.visibility = View.GONE
                }

                // Returns here so a vehicle passed in cannot turn an empty list back into a
                // booking button.
                return
            }
        }
        if (vehicleType == null) {
            val buttonTitle = requireView().findViewById<TextView>(R.id.button_title)
            if (buttonTitle != null) {
                buttonTitle.text = getString("title_pick_vehicle")
            }

            val subTitle = requireView().findViewById<TextView>(R.id.button_sub_title)
            if (subTitle != null) {
                subTitle.text = ""
            }

            val orderTimeContainer = requireView().findViewById<ConstraintLayout>(R.id.time_button_container)
            if (orderTimeContainer != null) {
                orderTimeContainer.visibility = View.GONE
            }

            val bookButton = requireView().findViewById<ConstraintLayout>(R.id.book_button)
            if (bookButton != null) {
                // An empty listener replaces any earlier booking listener, so a stale vehicle
                // cannot be booked.
                bookButton.setOnClickListener { }
            }
        } else {
            val bookButton = requireView().findViewById<ConstraintLayout>(R.id.book_button)
            if (bookButton != null) {
                bookButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Books only when a method id is set and, if that method is the Stripe
                        // one, a Stripe method id is also present; for example a Stripe method
                        // with an empty mStripeMethodId shows the no-payment-method message.
                        if (!Utils.isNull(mSelectedMethodId) && (getString(R.string.stripe_db_id) != mSelectedMethodId || !Utils.isNull(mStripeMethodId))) {
                            orderRide()
                        } else {
                            showMessage(getString("error_no_payment_method"))
                        }
                    }
                })
            }

            // On-demand rides show the pickup time button; pre-booked rides hide it and show their
            // date and time as a subtitle instead.
            if (mRide.onDemand) {
                val buttonTitle = requireView().findViewById<TextView>(R.id.button_title)
                if (buttonTitle != null) {
                    // The {{tag}} placeholder in the title text is replaced by the translated
                    // vehicle tag.
                    buttonTitle.text = getString("order_on_demand_button").replace("{{tag}}", getString(vehicleType.tag))
                }

                val subTitle = requireView().findViewById<TextView>(R.id.button_sub_title)
                if (subTitle != null) {
                    subTitle.text = ""
                }

                val orderTimeContainer = requireView().findViewById<ConstraintLayout>(R.id.time_button_container)
                if (orderTimeContainer != null) {
                    orderTimeContainer.visibility = View.VISIBLE
                }
            } else {
                val buttonTitle = requireView().findViewById<TextView>(R.id.button_title)
                if (buttonTitle != null) {
                    buttonTitle.text = getString("order_pre_book_button").replace("{{tag}}", getString(vehicleType.tag))
                }

                val subTitle = requireView().findViewById<TextView>(R.id.button_sub_title)
                if (subTitle != null) {
                    // DateTime built from the stored string is in the device's default zone, and
                    // the date and time are printed in the default locale, joined by the
                    // translated word for at.
                    subTitle.text = DateTimeFormat.mediumDate().withLocale(Locale.getDefault()).print(DateTime(mRide.requestedDate)) +
                            " " + getString("at") + " " + DateTimeFormat.shortTime().withLocale(Locale.getDefault()).print(DateTime(mRide.requestedDate))
                }

                val orderTimeContainer = requireView().findViewById<ConstraintLayout>(R.id.time_button_container)
                if (orderTimeContainer != null) {
                    orderTimeContainer.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Used when no vehicles are available: shows the empty view and hides the ride info.
     */
    internal fun initNoTaxis() {
        val emptyViewlayout = requireView().findViewById<ConstraintLayout>(R.id.empty_vehicle_list)
        emptyViewlayout.visibility = View.VISIBLE

        val rideInfoLayout = requireView().findViewById<ConstraintLayout>(R.id.ride_info_container)
        rideInfoLayout.visibility = View.GONE

        (requireView().findViewById<View>(R.id.empty_view_title) as TextView).text = Html.fromHtml(getString("no_vehicles_title"))
        (requireView().findViewById<View>(R.id.empty_view_sub_title) as TextView).text = Html.fromHtml(getString("no_vehicles_sub_title"))
        (requireView().findViewById<View>(R.id.empty_view_sub_title) as TextView).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Asks the backend to process the current payment; on success the returned payment replaces
     * mPayment and processOrder runs on the main thread.
     */
    fun processPayment() {
        if (!mProcessingPayment) {
            mProcessingPayment = true

            Backend.getDefault().post("payments", mPayment?.id + "/process", object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Null when the body does not parse, which then reaches processOrder
                    // unchanged.
                    mPayment = Utils.fromJson(response.body?.string(), Payment::class.java)

                    BackgroundExecutor.executeOnMainThread(Runnable { processOrder() })
                }

                // Clearing the flag on failure lets the user try the payment again.
                override fun onFailure(call: Call, e: IOException) {
                    mProcessingPayment = false
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        val dialog = AlertDialog.Builder(requireContext())
                        dialog.setTitle(getString("error_title"))
                        dialog.setMessage(getString("error_general"))
                        dialog.setPositiveButton(getString("ok"), null)
                        dialog.show()

                        hideLoader("loading")
                    })
                }
            })
        }
    }

    /**
     * Like processPayment, but it calls the authorize endpoint; AuthorisePaymentCallback opens the
     * 3-D Secure check when the card asks for one. It needs mPayment to be set, or the non-null
     * assertion throws.
     */
    fun authorisePayment() {
        // Ignored while a payment is already being processed; only a failure path that clears
        // mProcessingPayment lets it run again.
        if (!mProcessingPayment) {
            mProcessingPayment = true
            Backend.getDefault().post("payments", mPayment!!.id + "/authorize", AuthorisePaymentCallback(this))
        }
    }

    /**
     * Sticky, so a payment result posted while this fragment was stopped is delivered when it
     * registers again; it is acted on only while the activity exists and is not finishing.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: EventPaymentSuccessful) {
        if (activity != null) {
            val activity = activity
            if (activity != null && !activity.isFinishing) {
                showLoader("loading")

                val payment = Payment()
                // A paid result marks the payment captured and goes on with the order unless it is
                // already being processed. Otherwise the payment is marked canceled.
                if (event.isPaid) {
                    payment.status = "captured"

                    // Patches only the status on the current payment; with no payment the id
                    // passed is null.
                    Backend.getDefault().patch("payments", payment, if (mPayment != null) mPayment!!.id else null, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            BackgroundExecutor.executeOnMainThread(Runnable {
                                hideLoader("loading")
                                showError(e)
                            })
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The sticky event is removed only once the backend accepted the
                            // update, so after a failure it stays and is delivered again on the
                            // next registration.
                            EventBus.getDefault()!!.removeStickyEvent(event)
                            mPayment = Utils.fromJson(response.body?.string(), Payment::class.java)

                            BackgroundExecutor.executeOnMainThread(Runnable {
                                // If an order step is already running, only the loader is hidden.
                                if (!mProcessingOrder)
                                    processOrder()
                                else {
                                    hideLoader("loading")
                                }
                            })
                        }
                    })
                } else {
                    // An unpaid result marks the payment canceled and only hides the loader on
                    // success; no order step follows.
                    payment.status = "canceled"

                    Backend.getDefault().patch("payments", payment, if (mPayment != null) mPayment!!.id else null, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            BackgroundExecutor.executeOnMainThread(Runnable {
                                hideLoader("loading")
                                showError(e)
                            })
                        }

                        override fun onResponse(call: Call, response: Response) {
                            EventBus.getDefault()!!.removeStickyEvent(event)
                            BackgroundExecutor.executeOnMainThread(Runnable { hideLoader("loading") })
                        }
                    })
                }
            }
        }
    }

    /**
     * Finishes a 3D Secure check by sending md and paRes to authorize3d. If either value, or the
     * payment they belong to, is missing, an error is shown and nothing is sent.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: Event3DSAuth) {
        // The answer is used once, so a later registration or summary does not send it again.
        EventBus.getDefault()!!.removeStickyEvent(event)
        if (event.md != null && event.paRes != null && mPayment != null) {
            showLoader("loading")

            val payload = JsonObject()
            // The answer is sent under the keys md and paResponse.
            payload.addProperty("md", event.md)
            payload.addProperty("paResponse", event.paRes)

            Backend.getDefault().post("payments", payload, mPayment!!.id + "/authorize3d", object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        hideLoader("loading")

                        val dialog = AlertDialog.Builder(requireContext())
                        dialog.setTitle(getString("adyen_validation_error"))
                        dialog.setMessage(getString("adyen_validation_error_message"))
                        dialog.setNegativeButton(getString("ok"), null)
                        dialog.show()
                    })
                }

                override fun onResponse(call: Call, response: Response) {
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        hideLoader("loading")
                        // The order step runs once the check is accepted, unless one is already
                        // running.
                        if (!mProcessingOrder) processOrder()
                    })
                }
            })
        } else {
            BackgroundExecutor.executeOnMainThread(Runnable {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(getString("adyen_validation_error"))
                builder.setMessage(getString("3ds_auth_error"))
                builder.setNegativeButton(getString("ok"), null)
                builder.show()
            })
        }
    }

    /**
     * Restores the stored default payment choice for display, depending on what is stored and on
     * the selected vehicle.
     */
    internal fun getDefaultPaymentData() {
        val paymentDataId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentdata_id))?.asString ?: ""
        val paymentData = Application.getPaymentData(paymentDataId)
        val paymentMethodId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentmethod_id))?.asString ?: ""
        val finalDataId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentdata_id))?.asString ?: ""

        if (paymentData != null) {
            // A stored on_account entry is used only when its status is accepted; any other label
            // is used as it is, and the data field is asserted non-null for on_account.
            if ("on_account" == paymentData.label && "accepted" == paymentData.data!!["status"]) {
                mSelectedPaymentData = paymentData
            } else if ("on_account" != paymentData.label) {
                mSelectedPaymentData = paymentData
            }

            setSelectedPaymentData(mSelectedPaymentData)
        } else if (mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount && getString(R.string.stripe_db_id) == paymentMethodId) {
            //get payment methods

            if (!Utils.isNull(finalDataId)) {
                mStripeMethodId = finalDataId

                // Looks for the stored id among the customer's Stripe cards; a match is shown and
                // stops the search.
                CustomerSession.getInstance().getPaymentMethods(com.stripe.android.model.PaymentMethod.Type.Card, object : CustomerSession.PaymentMethodsRetrievalListener {
                    override fun onPaymentMethodsRetrieved(paymentMethods: List<com.stripe.android.model.PaymentMethod>) {
                        for (paymentMethod in paymentMethods) {
                            if (finalDataId == paymentMethod.id) {
                                mSelectedStripeData = paymentMethod
                                setSelectedPaymentData(mSelectedStripeData)

                                return
                            }
                        }

                        // If no card matches, the stored default is dropped and the method id
                        // cleared, so the book button asks for a payment method.
                        if (mSelectedStripeData == null && !Utils.isNull(finalDataId)) {
                            Application.removePref(R.string.shared_pref_default_paymentmethod)
                            mSelectedMethodId = ""
                        }
                    }

                    // A retrieval error leaves the selection as it is.
                    override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {

                    }
                })
            } else {
                // A Stripe default without a data id is dropped from preferences.
                Application.removePref(R.string.shared_pref_default_paymentmethod)
                mSelectedPaymentData = null
            }
        } else {
            mSelectedPaymentData = null
            mSelectedStripeData = null

            // A Stripe method cannot be restored in this case, so both Stripe-related ids are
            // cleared; any other method is shown by its id.
            if (getString(R.string.stripe_db_id) == paymentMethodId) {
                setSelectedPaymentData(null)

                mSelectedMethodId = ""
                mStripeMethodId = ""
            } else {
                setSelectedPaymentData(mSelectedMethodId)
            }
        }
    }

    /**
     * Patches the ride with its current state, and the backend answers with the vehicle types for
     * it; the gettingVehicles guard keeps a single request in flight.
     */
    private fun getVehicleTypes() {
        if (!gettingVehicles) {
            gettingVehicles = true

            showLoader("loading")

            Backend.getDefault().patch("rides", mRide, mRide.id, object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    gettingVehicles = false

                    // The view may be gone by the time the response arrives, or by the time the
                    // posted work runs, so the UI is not touched then.
                    if (view == null) return

                    val resultString = response.body?.string()
                    val type = object : TypeToken<ArrayList<VehicleType>>() {}.type
                    @Suppress("UNCHECKED_CAST")
                    val vehicleTypes = Utils.fromJson(resultString, type) as ArrayList<VehicleType>?

                    if (vehicleTypes.isNullOrEmpty()) {
                        BackgroundExecutor.executeOnMainThread(Runnable {
                            if (view == null) return@Runnable
                            hideLoader("loading")

                            initNoTaxis()
                            setupBookButton(null)
                        })
                    } else {
                        BackgroundExecutor.executeOnMainThread(Runnable {
                            if (view == null) return@Runnable
                            // Later responses refill the existing adapter; the first one creates
                            // it with a row tap handler and attaches it to the list.
                            if (::vehicleAdapter.isInitialized) {
                                vehicleAdapter.setVehicleList(vehicleTypes)
                            } else {
                                vehicleAdapter = AdapterVehicleNew(requireContext(), vehicleTypes, View.OnClickListener { v ->
                                    // The tapped row's holder is its tag. The chosen type sets the
                                    // discount and the book button, and its pickup estimate the marker.
                                    val holder = v.tag as AdapterVehicleNew.Holder
                                    mSelectedVehiclePosition = holder.layoutPosition
                                    vehicleAdapter.setSelectedItem(mSelectedVehiclePosition)
                                    mSelectedVehicleType = vehicleAdapter.getItem(mSelectedVehiclePosition)
                                    calculateDiscount()
                                    setupBookButton(mSelectedVehicleType)
                                    if (::mGoogleMap.isInitialized) addMarkers()
                                })
                                requireView().findViewById<RecyclerView>(R.id.vehicle_list).adapter = vehicleAdapter
                            }

                            // Runs after the adapter is filled, since restoring a Stripe default
                            // depends on the selected vehicle being fixed-price. A card or account
                            // already chosen for this ride is kept.
                            if (mSelectedPaymentData == null && mSelectedStripeData == null) getDefaultPaymentData()

                            // A type chosen before the refetch is selected again in the new list,
                            // together with the coupon code, and the book button is refreshed for
                            // it.
                            if (mSelectedVehicleType != null) {
                                vehicleAdapter.selectVehicleType(mSelectedVehicleType, mCouponCode)

                                setupBookButton(mSelectedVehicleType)
                            }
                            vehicleAdapter.notifyDataSetChanged()
                            hideLoader("loading")

                            // A promotion code handed down from the promotions is checked while
                            // no coupon is active yet.
                            if (arguments?.containsKey(getString(R.string.bundle_promotion_coupon)) == true && !mCouponActive) {
                                checkPromotionCoupon()
                            }
                        })
                    }
                }

                // Any failure shows a no-vehicles dialog and leaves the list as it was.
                override fun onFailure(call: Call, e: IOException) {
                    gettingVehicles = false

                    if (view == null) return

                    BackgroundExecutor.executeOnMainThread(Runnable {
                        if (view == null) return@Runnable
                        val dialog = AlertDialog.Builder(requireContext())
                        dialog.setTitle(getString("error_title"))
                        dialog.setMessage(getString("no_vehicles"))
                        dialog.setPositiveButton(getString("ok"), null)
                        dialog.show()

                        hideLoader("loading")
                    })
                }
            })
        }
    }

    /**
     * Second booking step, run after the ride patch: checks that a payment is possible, picks the
     * amount, creates or updates the payment record, then hands off to the step that fits the
     * payment method.
     */
    internal fun onPerformPayment() {
        var performPayment = false
        //Order with coupon. Check for coupon amount
        if (mCouponActive && "0" == mRide.amount) {
            performPayment = true
        } else if (!Utils.isNull(mSelectedMethodId) && mSelectedMethodId != "") {
            performPayment = true
        }

        if (!performPayment) {
            BackgroundExecutor.executeOnMainThread(Runnable {
                hideLoader("loading")

                val dialog = AlertDialog.Builder(requireContext())
                dialog.setTitle(getString("error_title"))
                dialog.setMessage(getString("error_no_payment_method"))
                dialog.setNeutralButton(getString("ok"), null)
                dialog.show()
            })

            return
        }

        showLoader("loading")

        // A fixed-price vehicle pays the ride amount; otherwise a completed trigger, compared
        // ignoring case, gives "3000" and any other trigger "0"; for example a non-fixed vehicle
        // with trigger Completed gives "3000".
        val paymentAmount = if (mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount)
            mRide.amount.toString()
        else if ("completed".equals(mRide.paymentTrigger, ignoreCase = true))
            "3000"
        else
            "0"

        // Shared by the patch and post paths below, so every way of creating or updating the
        // payment ends in the same handling.
        val processResponse = object : Callback {
            // OkHttp calls back on a worker thread, so the loader, the dialogs and the next
            // payment step are run on the main thread.
            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")
                    // A DEMO_PAYMENT error code gets its own message; other API errors go to
                    // showError, and an unparsable message falls back to the exception.
                    Utils.fromJson(e.message, APIError::class.java)?.let { apiError ->
                        if ("DEMO_PAYMENT" == apiError.code) {
                            val dialog = AlertDialog.Builder(activity!!)
                            dialog.setMessage(getString("demo_payment_selected"))
                            dialog.setPositiveButton(getString("ok"), null)
                            dialog.show()
                        } else {
                            showError(apiError)
                        }
                    } ?: showError(e)
                })
            }

            override fun onResponse(call: Call, response: Response) {
                val resultString = response.body?.string()
                // The non-null assertion throws on the OkHttp thread when the body cannot be
                // parsed.
                mPayment = Utils.fromJson(resultString, Payment::class.java)!!

                BackgroundExecutor.executeOnMainThread(Runnable {
                    // The amount is checked first, so a zero amount goes straight to
                    // processPayment whatever the method; then the hard-coded method id, the
                    // Stripe iDEAL id and the Stripe card id are tried in that order, and any
                    // other method is authorised.
                    when {
                        "0" == paymentAmount -> {
                            processPayment()
                        }
                        "59cd1209cfba2b28a8b21639" == mSelectedMethodId -> {
                            startIdeal()
                        }
                        getString(R.string.stripe_ideal_db_id) == mSelectedMethodId -> {
                            startStripe(com.stripe.android.model.PaymentMethod.Type.Ideal)
                        }
                        getString(R.string.stripe_db_id) == mSelectedMethodId -> {
                            startStripe(com.stripe.android.model.PaymentMethod.Type.Card)
                        }
                        else -> {
                            authorisePayment()
                        }
                    }
                })
            }
        }

        // An existing payment with no order, or with the ride's order ignoring case, is patched
        // instead of fetched again, but only while the current order has no payments.
        if (mPayment != null && (mPayment!!.orderId == null || mPayment!!.orderId.equals(mRide.orderId, ignoreCase = true))) {
            //check if the order is the same
            val currentOrder = OrderManager.getInstance().currentOrder
            if (Utils.isNull(currentOrder?.payments)) {

                val data = Payment()
                if (mCouponActive && "0" == mRide.amount) {
                    // A coupon covering the full amount pays through the coupon payment method,
                    // without payment data.
                    data.paymentMethodId = Application.getSharedInstance().couponPaymentMethod.id
                } else {
                    data.paymentMethodId = mSelectedMethodId
                    if (mSelectedPaymentData != null) {
                        data.paymentDataId = mSelectedPaymentData?.id
                    }
                }
                data.amount = paymentAmount

                Backend.getDefault().patch("payments", data, if (mPayment != null) mPayment!!.id else null, processResponse)
                return
            }
        }

        // Otherwise the order's payment is fetched; a found one is patched, and a failed fetch
        // creates a new one.
        Backend.getDefault().get("orders", mRide.orderId, "payments", object : Callback {
            // A failed fetch means no payment was found, so a new one is posted, including the
            // user id. It is posted only if the order still has no payments; else the booking
            // ends with the failure.
            override fun onFailure(call: Call, e: IOException) {
                val data = Payment()

                val paymentMethodId: String
                var paymentDataId: String? = null

                if (mCouponActive && "0" == mRide.amount) {
                    paymentMethodId = Application.getSharedInstance().couponPaymentMethod.id
                } else if (mSelectedPaymentData != null) {
                    paymentMethodId = mSelectedMethodId
                    paymentDataId = if (mSelectedPaymentData != null) mSelectedPaymentData!!.id else null
                } else {
                    paymentMethodId = mSelectedMethodId
                }

                data.paymentMethodId = paymentMethodId
                if (paymentDataId != null) {
                    data.paymentDataId = paymentDataId
                }
                data.orderId = mRide.orderId
                data.amount = paymentAmount
                data.userId = Backend.getDefault().userManager.currentUserId

                val currentOrder = OrderManager.getInstance().currentOrder

                // Only an order without payments gets a new payment; otherwise the original
                // failure is passed to processResponse so the same error handling runs.
                if (Utils.isNull(currentOrder.payments)) {
                    Backend.getDefault().post("payments", data, processResponse)
                } else {
                    processResponse.onFailure(call, e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is asserted non-null, and the parsed payment becomes mPayment before
                // its id is used for the patch.
                val resultString = response.body!!.string()
                mPayment = Utils.fromJson(resultString, Payment::class.java)

                val data = Payment()

                if (mCouponActive && "0" == mRide.amount) {
                    data.paymentMethodId = Application.getSharedInstance().couponPaymentMethod.id
                } else {
                    data.paymentMethodId = mSelectedMethodId
                    if (mSelectedPaymentData != null) {
                        data.paymentDataId = mSelectedPaymentData!!.id
                    }
                }

                data.orderId = mRide.orderId
                data.amount = paymentAmount

                Backend.getDefault().patch("payments", data, if (mPayment != null) mPayment!!.id else null, processResponse)
            }
        })
    }

    /**
     * Draws the route: stored polylines are redrawn, because addMarkers cleared the map, and
     * without them a directions request starts once both markers exist.
     */
    private fun addRoute() {
        if (mPolyLineList != null && mPolyLineList!!.size > 0) {
            val routePoints = mPolyLineList
            for (line in routePoints!!) {
                val routeLine = PolylineOptions()
                // Each stored line is drawn again as a geodesic segment between its first two
                // points, with the configured width and colour, so every stored line needs at
                // least two points.
                routeLine.add(line.points[0], line.points[1])
                val res = activity!!.resources
                mGoogleMap.addPolyline(routeLine
                        .width(res.getInteger(R.integer.route_line_width).toFloat())
                        .color(ContextCompat.getColor(requireContext(), R.color.route_color))
                        .geodesic(true))
            }
        } else if (mPickupMarker != null && mDestinationMarker != null && !isGettingDirections) {
            isGettingDirections = true

            // AddPolyLineEvent's handler is what stores the resulting lines and clears
            // isGettingDirections.
            GetDirection(activity, mPickupMarker!!.position, mDestinationMarker!!.position).execute()
        }
    }

    /**
     * Opens address selection for the pickup or the destination, passing the ride and the
     * edit-address flag, and adds the step to the back stack.
     */
    internal fun editAddress(isPickUp: Boolean) {
        val fragment = FragmentAddressSelection.instance
        val args = Bundle()
        args.putBoolean(getString(R.string.bundle_pickup_selection), isPickUp)
        args.putSerializable(getString(R.string.bundle_ride), mRide)
        args.putBoolean(getString(R.string.bundle_edit_address), true)

        fragment.arguments = args
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(getString(R.string.backstack_edit_address))
        transaction.commit()
    }

    /**
     * Clears the map and draws both markers as bitmaps made from their layouts, then zooms to them
     * and draws the route.
     */
    @SuppressLint("InflateParams")
    internal fun addMarkers() {
        // Before the map is ready there is nothing to draw on; MapReadyCallback adds the markers.
        if (!::mGoogleMap.isInitialized) return
        mGoogleMap.clear()

        val pickupOptions = MarkerOptions()
        val pickupView = layoutInflater.inflate(R.layout.pickup_location_marker, null)

        val pickupAddress = pickupView.findViewById<TextView>(com.peldafen.passenger.taxibrouwerestec.R.id.pickup_address)
        pickupAddress.text = mRide.departure!!.addressLine

        // The ETA replaces the time icon only for an on-demand ride with a chosen vehicle.
        if (mRide.onDemand && mSelectedVehicleType != null) {
            val pickupTimeView = pickupView.findViewById<ImageView>(com.peldafen.passenger.taxibrouwerestec.R.id.pickup_time)
            pickupTimeView.visibility = View.GONE

            val etaView = pickupView.findViewById<TextView>(R.id.eta)

            // Without an estimate, etp is now in UTC, so the difference is about zero and the
            // marker shows 0 min.
            val etp = mSelectedVehicleType?.etp ?: DateTime.now(DateTimeZone.UTC)
            val now = DateTime.now().withZone(mSelectedVehicleType?.etp?.zone ?: DateTimeZone.UTC)

            // Subtracting now's millis from etp gives an instant whose UTC time of day equals the
            // wait; for example a 12-minute wait has minuteOfDay 12 and shows 12 over min, while
            // 75 minutes is over 60 and is printed as a short time such as 1:15.
            if (etp.minus(now.millis).withZone(DateTimeZone.UTC).minuteOfDay().get() > 60) {
                etaView.text = DateTimeFormat.shortTime().print(etp.minus(now.millis).withZone(DateTimeZone.UTC))
            } else {
                etaView.text = etp.minus(now.millis).withZone(DateTimeZone.UTC).minuteOfDay().get().toString() + "\n" + getString("min")
            }

            etaView.visibility = View.VISIBLE
        } else {
            val etaView = pickupView.findViewById<TextView>(R.id.eta)
            etaView.visibility = View.GONE

            val pickupTimeView = pickupView.findViewById<ImageView>(com.peldafen.passenger.taxibrouwerestec.R.id.pickup_time)
            pickupTimeView.visibility = View.VISIBLE
        }

        // A marker icon has to be a bitmap, so the inflated view is measured, laid out and drawn
        // onto an ARGB_8888 canvas of its measured size.
        pickupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val pickupMarkerBmp = Bitmap.createBitmap(pickupView.measuredWidth, pickupView.measuredHeight, Bitmap.Config.ARGB_8888)
        val pickupCanvas = Canvas(pickupMarkerBmp)
        pickupView.layout(0, 0, pickupView.measuredWidth, pickupView.measuredHeight)
        pickupView.draw(pickupCanvas)
        pickupOptions.icon(BitmapDescriptorFactory.fromBitmap(pickupMarkerBmp))

        pickupOptions.draggable(false)
        // The departure and its coordinates are asserted non-null, as is the destination below.
        pickupOptions.position(LatLng(mRide.departure!!.latitude!!, mRide.departure!!.longitude!!))

        if (pickupMarkerBmp != null) {
            pickupOptions.icon(BitmapDescriptorFactory.fromBitmap(pickupMarkerBmp))

            val destinationOptions = MarkerOptions()
            val destinationView = layoutInflater.inflate(R.layout.destination_location_marker, null)

            val destinationAddress = destinationView.findViewById<TextView>(com.peldafen.passenger.taxibrouwerestec.R.id.destination_address)
            destinationAddress.text = mRide.destination!!.addressLine

            destinationView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val destinationMarkerBmp = Bitmap.createBitmap(destinationView.measuredWidth, destinationView.measuredHeight, Bitmap.Config.ARGB_8888)
            val destinationCanvas = Canvas(destinationMarkerBmp)
            destinationView.layout(0, 0, destinationView.measuredWidth, destinationView.measuredHeight)
            destinationView.draw(destinationCanvas)
            destinationOptions.icon(BitmapDescriptorFactory.fromBitmap(destinationMarkerBmp))

            destinationOptions.draggable(false)
            destinationOptions.position(LatLng(mRide.destination!!.latitude!!, mRide.destination!!.longitude!!))
                    .icon(BitmapDescriptorFactory.fromBitmap(destinationMarkerBmp))

            // The returned markers are kept for addRoute and the zoom in onResume.
            mPickupMarker = mGoogleMap.addMarker(pickupOptions)
            mDestinationMarker = mGoogleMap.addMarker(destinationOptions)

            // Zooming needs the map to have a size; onResume fits the view again once it is
            // measured.
            if (requireView().findViewById<MapView>(R.id.map_view).measuredWidth > 0 && requireView().findViewById<MapView>(R.id.map_view).measuredHeight > 0) {
                fitZoomMap(pickupOptions.position, destinationOptions.position)
            }

            // Runs after the markers exist, since a directions request needs both positions.
            addRoute()
        }
    }

    /**
     * Removes each polyline from the map and empties the list, going from the end so the indices
     * stay valid, then allows a new directions request.
     */
    private fun removeRoute() {
        if (mPolyLineList != null) {
            for (i in mPolyLineList!!.indices.reversed()) {
                val polyLine = mPolyLineList!![i]
                polyLine.remove()

                mPolyLineList!!.removeAt(i)
            }

            isGettingDirections = false
        }
    }

    /**
     * A fixed coupon gives its amount, or 0 when it has none; a percentage coupon gives vehicle
     * amount times coupon amount over 10000, for example 2000 and 1500 give 300, or null without a
     * vehicle amount; no coupon or any other type gives 0.
     */
    internal fun calculateDiscount() {
        var discount: Long? = 0
        when (if (mCoupon != null) mCoupon!!.discountType else null) {
            "fixed" -> discount = if (mCoupon == null || mCoupon!!.amount == null) 0 else mCoupon!!.amount!!.toLong()
            "percentage" -> discount = if (mSelectedVehicleType == null || mSelectedVehicleType!!.amount == null)
                null
            else
                (mSelectedVehicleType!!.amount!!.toFloat() * ((if (mCoupon == null || mCoupon!!.amount == null) 0f else mCoupon!!.amount!!.toFloat()) / 10000)).toLong()
        }

        mDiscount = discount
    }

    /**
     * Shows a payment choice, which may be a Stripe card, stored payment data or a method id; the
     * work is posted to the main thread and skipped when there is no view.
     */
    @SuppressLint("SetTextI18n")
    private fun setSelectedPaymentData(obj: Any?) {
        BackgroundExecutor.executeOnMainThread(Runnable {
            val view = view ?: return@Runnable
            if (obj is com.stripe.android.model.PaymentMethod) {
                (view.findViewById<View>(R.id.payment_method) as TextView).text = "**** **** **** " + obj.card?.last4
                (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(R.drawable.creditcard)
            } else if (obj is PaymentData) {
                // The label is the card number, else the label, else the holder name.
                val paymentMethodLabel = obj.cardNumber ?: obj.label ?: obj.holderName
                (view.findViewById<View>(R.id.payment_method) as TextView).text = paymentMethodLabel

                if (obj.type != "paypal") {
                    // The icon is looked up by brand name among mipmap resources, with the generic
                    // card icon when none is found; paypal data gets its own icon.
                    val resId = Application.getSharedInstance().getResId("ady_card_" + obj.brand, "mipmap")
                    if (!Utils.isNull(resId)) {
                        (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(resId)
                    } else {
                        (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(R.drawable.creditcard)
                    }
                } else {
                    (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(R.drawable.paypal)
                }
            } else {
                // A method id is matched against mPaymentMethods; if nothing matches, nothing
                // changes.
                var paymentMethod: PaymentMethod? = null
                for (m in mPaymentMethods ?: ArrayList<PaymentMethod>()) {
                    if (m.id == obj) {
                        paymentMethod = m

                        break
                    }
                }

                if (paymentMethod == null) return@Runnable

                (view.findViewById<View>(R.id.payment_method) as TextView).text = getString(paymentMethod.tag)

                when (paymentMethod.tag) {
                    "adyen_ideal_direct" -> (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(R.drawable.adyen_ideal)
                    "creditcard_in_cab", "stripe_direct" -> (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(R.drawable.creditcard)
                    "cash_in_cab" -> (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(R.drawable.cash)
                    "debitcard_in_cab" -> (view.findViewById<View>(R.id.payment_method_icon) as ImageView).setImageResource(R.drawable.pin)
                }

                // Only the method id branch writes the chosen method's tag to the ride.
                mRide.paymentMethod = paymentMethod.tag
            }
        })
    }

    /**
     * Animates the camera over 500 to show both points within 80% of the map's measured size; for
     * example a 1000 by 800 map fits the bounds into 800 by 640.
     */
    private fun fitZoomMap(pickup: LatLng, destination: LatLng) {
        val builder = LatLngBounds.Builder()
        builder.include(pickup)
        builder.include(destination)

        val bounds = builder.build()
        val width = (requireView().findViewById<View>(R.id.map_view) as MapView).measuredWidth
        val height = (requireView().findViewById<View>(R.id.map_view) as MapView).measuredHeight
        val factorWidth = (width * 0.8).toInt()
        val factorHeight = (height * 0.8).toInt()

        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, factorWidth, factorHeight, 0),
                500, null)
    }

    /**
     * Asks the backend for a payment intent on the current payment and confirms it with Stripe on
     * the main thread; the result comes back in onActivityResult.
     */
    private fun startStripe(type: com.stripe.android.model.PaymentMethod.Type) {
        showLoader("loading")

        Backend.getDefault().post("payments", mPayment?.id + "/createPaymentIntent", object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val result = Utils.fromJson(response.body?.string(), JsonObject::class.java)
                // A missing client secret becomes an empty string and is still passed to the
                // confirmation.
                val clientSecret = result?.get("clientSecret")?.asString ?: ""

                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")

                    if (type == com.stripe.android.model.PaymentMethod.Type.Card) {
                        // Card payments confirm with the chosen Stripe method id.
                        val confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(mStripeMethodId ?: "", clientSecret)
                        stripe.confirmPayment(this@FragmentSummary, confirmParams)
                    } else if (type == com.stripe.android.model.PaymentMethod.Type.Ideal) {
                        // Ideal payments create the method during confirmation, with no bank set
                        // in the params.
                        val confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                                PaymentMethodCreateParams.create(PaymentMethodCreateParams.Ideal(null)), clientSecret)
                        stripe.confirmPayment(this@FragmentSummary, confirmParams)
                    }
                })
            }

            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(Runnable {
                    showError(e)

                    hideLoader("loading")
                })
            }
        })
    }

    /**
     * Opens bank selection as a dialog-style step, passing the order id and the current payment's
     * amount and id.
     */
    private fun startIdeal() {
        val fragment = IdealBankSelectFragment.getInstance()
        val args = Bundle()
        args.putBoolean(getString(R.string.bundle_booking_ride), true)
        args.putString(getString(R.string.bundle_orderid), mRide.orderId)
        args.putString(getString(R.string.bundle_payment_amount), mPayment?.amount)
        args.putString(getString(R.string.bundle_payment_id), mPayment?.id)
        fragment.arguments = args

        val transaction = activity?.supportFragmentManager?.beginTransaction()!!
        transaction.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
        transaction.replace(R.id.container, fragment, "ideal select bank")
        transaction.addToBackStack("ideal select bank")
        transaction.commit()
    }

    /**
     * First booking step: builds a ride patch with the amount, transaction costs, payment trigger,
     * vehicle, coupon, flight number and note, sends it, and on success continues with
     * onPerformPayment.
     */
    private fun orderRide() {
        val data = Ride()

        showLoader("loading")

        val flightNumber = requireView().findViewById<TextView>(R.id.add_flight_number).text.toString()
        val flightNumberTrimmed = flightNumber.trim()

        val note = requireView().findViewById<TextView>(R.id.add_note).text.toString()
        val noteTrimmed = note.trim()

        // Only the selected method's costs are taken; when no method matches, mTransactionCosts
        // keeps its earlier value.
        for (paymentMethod in mPaymentMethods ?: ArrayList<PaymentMethod>()) {
            if (paymentMethod.id == mSelectedMethodId) {
                if (!Utils.isNull(paymentMethod.transactionPercentage) && !Utils.isNull(paymentMethod.transactionCosts)) {
                    // Costs are worked out in currency units and scaled back to the nearest minor
                    // unit. For example, an amount of 5670 with 3% and 50 fixed gives
                    // 56.70 * 0.03 + 0.5 = 2.201, which becomes 220.
                    val amount = mSelectedVehicleType?.amount?.let { (it - (mDiscount ?: 0L)) / 100.0f } ?: 0f
                    mTransactionCosts = Math.round((amount * (paymentMethod.transactionPercentage.toLong() / 100.0f) + paymentMethod.transactionCosts.toLong() / 100.0f) * 100).toLong()
                } else if (!Utils.isNull(paymentMethod.transactionPercentage)) {
                    val amount = mSelectedVehicleType?.amount?.let { (it - (mDiscount ?: 0L)) / 100.0f } ?: 0f
                    // With only a percentage, for example 5670 and 3% give 56.70 * 0.03 = 1.701,
                    // which becomes 170.
                    mTransactionCosts = Math.round(amount * (paymentMethod.transactionPercentage.toLong() / 100.0f) * 100).toLong()
                } else if (!Utils.isNull(paymentMethod.transactionCosts)) {
                    // With only a fixed cost, that cost is used as it is.
                    mTransactionCosts = paymentMethod.transactionCosts.toLong()
                } else {
                    mTransactionCosts = 0L
                }
            }
        }

        data.currency = mSelectedVehicleType?.currency

        // A fixed price sends amount minus discount plus costs, for example 2500 - 500 + 220 =
        // 2220, or "0" when the discount covers the amount; other vehicles send both amount fields
        // as "0".
        if (mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount) {
            if ((mSelectedVehicleType?.amount?.let { it - (mDiscount ?: 0L) } ?: 0L) > 0) {
                data.amount = ((mSelectedVehicleType?.amount?.let { it - (mDiscount ?: 0L) } ?: 0L) + (mTransactionCosts ?: 0L)).toString()
            } else {
                data.amount = 0.toString()
            }
        } else {
            data.amount = "0"
            data.calculatedAmount = "0"
        }

        // Blank fields are left out of the patch after trimming.
        if (flightNumberTrimmed.isNotEmpty()) {
            data.flightNumber = flightNumberTrimmed
        }

        if (noteTrimmed.isNotEmpty()) {
            data.note = noteTrimmed
        }

        // With no trigger yet, a pre-booked fixed-price ride pays at pickup time and anything else
        // on completion; an existing trigger is sent only when it has to change.
        if (Utils.isNull(mRide.paymentTrigger)) {
            if (!mRide.onDemand && mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount) {
                data.paymentTrigger = "pickupTime"
            } else {
                data.paymentTrigger = "completed"
            }
        } else {
            if (!mRide.onDemand && mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount &&
                    !mRide.paymentTrigger.equals("pickupTime", ignoreCase = true)) {
                data.paymentTrigger = "pickupTime"
            } else if ((mRide.onDemand || !mSelectedVehicleType?.isFixedAmount!!) &&
                    !mRide.paymentTrigger.equals("completed", ignoreCase = true)) {
                data.paymentTrigger = "completed"
            }
        }

        // The selected vehicle's tag is sent, or an empty string without one.
        data.vehicleType = mSelectedVehicleType?.tag ?: ""

        // Coupon fields are sent only when a coupon is active, with the discount as a string.
        if (mCouponActive) {
            data.couponId = mRide.couponId
            data.couponDiscount = mDiscount.toString()
        }

        if ("pickupTime".equals("completed", ignoreCase = true)) {
            if (!mSelectedVehicleType?.isFixedAmount!!) {
                if (mSelectedPaymentData != null && mSelectedPaymentData!!.paymentMethodId.equals(getString(R.string.adyen_cc_db_id), ignoreCase = true)) {
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle(getString("attention"))
                    builder.setMessage(getString("creditcard_book_message"))
                    builder.setPositiveButton(getString("ok")) { dialog, which ->
                        //show continue fragment
                        val paymentFragment = ThreeDSSetupFragment.instance
                        val paymentFragmentArgs = Bundle()
                        paymentFragmentArgs.putSerializable(getString(R.string.bundle_order_ride), data)

                        paymentFragment.arguments = paymentFragmentArgs
                        val transaction = activity!!.supportFragmentManager.beginTransaction()
                        transaction.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
                        transaction.replace(R.id.container, paymentFragment, "cardValidation")
                        transaction.commit()
                    }
                    builder.setNegativeButton(getString("cancel")) { dialog, which -> hideLoader("loading") }
                    builder.show()

                    return
                }
            }
        }

        // A Stripe method without a chosen card stops here with a message, before the ride is
        // patched.
        if (getString(R.string.stripe_db_id) == mSelectedMethodId && Utils.isNull(mStripeMethodId)) {
            hideLoader("loading")

            showMessage(getString("error_no_payment_method"))
            return
        }

        Backend.getDefault().patch("rides", data, mRide.id, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The stored ride, with its amount and payment trigger, is what the payment uses.
                mRide = Utils.fromJson(response.body?.string(), Ride::class.java)!!
                BackgroundExecutor.executeOnMainThread(Runnable {
                    // The coupon code is cleared once the ride holds the coupon.
                    mCouponCode = ""

                    onPerformPayment()
                })
            }

            // A failed patch shows the order request error; no payment is started.
            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")

                    val dialog = AlertDialog.Builder(requireContext())
                    dialog.setTitle(getString("error_title"))
                    dialog.setMessage(getString("error_request_order"))
                    dialog.setPositiveButton(getString("ok"), null)
                    dialog.show()
                })
            }
        })
    }

    /**
     * Not sticky, so lines posted while this fragment is unregistered are not received; each
     * option is added to the map and its polyline kept for addRoute.
     */
    @Subscribe
    fun onEvent(event: AddPolyLineEvent) {
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            // The directions flag is cleared only while the activity is alive, while the lines are
            // always stored.
            isGettingDirections = false
        }
        mPolyLineList = ArrayList()
        for (option in event.mLineList) {
            val polyLine = mGoogleMap.addPolyline(option)
            mPolyLineList?.add(polyLine)
        }
    }

    /**
     * A new pickup time makes the ride pre-booked at that time, and the vehicle types are fetched
     * again for the changed ride.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: EventPickupTimeEdit) {
        mRide.requestedDate = event.pickupTime.toString()
        mRide.onDemand = false

        getVehicleTypes()

        // Removing the sticky event applies it once, so a later registration does not reset the
        // ride again.
        EventBus.getDefault()!!.removeStickyEvent(event)
    }

    /**
     * A Stripe card, stored data or just a method id can be chosen; each case sets the matching
     * fields and updates the display.
     */
    @Subscribe(sticky = true)
    @SuppressLint("SetTextI18n")
    fun onEvent(event: PaymentDataSelectedEvent) {
        if (event.stripeMethod != null) {
            mSelectedMethodId = event.paymentmethodId
            mSelectedStripeData = event.stripeMethod
            // Taken from the card chosen in the event; startStripe uses it for card payments.
            mStripeMethodId = if (event.stripeMethod != null) event.stripeMethod!!.id else null

            setSelectedPaymentData(event.stripeMethod)
        } else {
            if (event.paymentData != null) {
                mSelectedPaymentData = event.paymentData
                mSelectedMethodId = event.paymentmethodId

                setSelectedPaymentData(mSelectedPaymentData)
            } else {
                // A plain method clears any stored data so it is not sent with the payment.
                mSelectedPaymentData = null
                mSelectedMethodId = event.paymentmethodId

                setSelectedPaymentData(mSelectedMethodId)
            }
        }

        EventBus.getDefault()!!.removeStickyEvent(event)
    }

    /**
     * Applies a checked coupon: stores it and its id on the ride, works out the discount for the
     * selected vehicle and lets the adapter show it.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: CouponEvent) {
        mCoupon = event.getmCoupon()
        mRide.couponId = event.couponId
        mCouponActive = true
        calculateDiscount()

        // Uses the adapter without checking it, so it depends on the vehicle list having loaded
        // first.
        vehicleAdapter.setCoupon(mCoupon)
        vehicleAdapter.notifyDataSetChanged()

        EventBus.getDefault()!!.removeStickyEvent(event)
    }

    /**
     * Replaces the pickup or destination address and fetches vehicle types again for the new
     * route.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: EventAddressEdit) {
        if (event.isPickUp) {
            mRide.departure = event.address
        } else {
            mRide.destination = event.address
        }

        getVehicleTypes()

        // Dropping the stored lines makes the next addRoute ask for directions between the new
        // positions.
        mPolyLineList = null
        EventBus.getDefault()!!.removeStickyEvent(event)
    }

    /**
     * Checks a promotion code passed in the arguments, in a dialog that cannot be cancelled; a
     * valid code is applied through a sticky CouponEvent, an invalid one leads back to entering a
     * voucher.
     */
    internal fun checkPromotionCoupon() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(R.layout.alert_promotion_validation)
        builder.setCancelable(false)

        val dialog = builder.show()

        val titleView = dialog.findViewById<TextView>(R.id.coupon_title)
        if (titleView != null) {
            titleView.text = getString("coupon_code")
        }

        val cancel = dialog.findViewById<Button>(R.id.cancel)
        if (cancel != null) {
            cancel.text = getString("back_to_promotions")
        }

        val cancelDone = dialog.findViewById<Button>(R.id.cancel)
        if (cancelDone != null) {
            // Going back from the dialog also leaves this summary.
            cancelDone.setOnClickListener {
                dialog.dismiss()
                activity!!.supportFragmentManager.popBackStack()
            }
        }

        val continueBooking = dialog.findViewById<Button>(R.id.continue_booking)
        if (continueBooking != null) {
            continueBooking.text = getString("book_without_coupon")
        }

        val close = dialog.findViewById<Button>(R.id.continue_booking)
        if (close != null) {
            // Continuing without a coupon just closes the dialog.
            close.setOnClickListener { dialog.dismiss() }
        }

        val params = ArrayList<String>()
        params.add("couponCode")
        val values = ArrayList<String>()
        // A missing code is sent as an empty string.
        values.add(requireArguments().getString(getString(R.string.bundle_promotion_coupon), ""))

        // The check is posted to the background with a delay argument of 1000, so the dialog is
        // visible before the answer arrives.
        BackgroundExecutor.executeOnBackground(Runnable {
            Backend.getDefault().post("coupons/check", params, values, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        // On failure the dialog shows a fixed title and the invalid image, and
                        // continue then opens the voucher entry screen.
                        val title = dialog.findViewById<View>(R.id.coupon_title) as TextView?
                        title?.setText("Voucher is niet geldig!")

                        val image = dialog.findViewById<View>(R.id.coupon_valid) as ImageView?
                        image?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.promotion_invalid))

                        val continueButton = dialog.findViewById<View>(R.id.continue_booking) as Button?
                        if (continueButton != null) {
                            continueButton.text = getString("continue")
                            continueButton.setOnClickListener {
                                dialog.dismiss()

                                val fragment = FragmentPromotionNew.instance
                                val args = Bundle()
                                fragment.arguments = args

                                val transaction = activity!!.supportFragmentManager.beginTransaction()
                                transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_enter_backstack, R.anim.slide_exit_backstack)
                                transaction.replace(R.id.container, fragment, "Enter voucher")
                                transaction.addToBackStack("Enter voucher")
                                transaction.commit()
                            }
                        }
                    })
                }

                override fun onResponse(call: Call, response: Response) {
                    val coupon = Utils.fromJson(response.body?.string(), Coupon::class.java)

                    BackgroundExecutor.executeOnMainThread(Runnable {
                        if (view == null) return@Runnable

                        // A coupon without an amount counts as invalid, the same as one that
                        // cannot be parsed.
                        if (coupon == null || Utils.isNull(coupon.amount)) {
                            val title = dialog.findViewById<View>(R.id.coupon_title) as TextView?
                            title?.setText("Voucher is niet geldig!")

                            val image = dialog.findViewById<View>(R.id.coupon_valid) as ImageView?
                            image?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.promotion_invalid))

                            val continueButton = dialog.findViewById<View>(R.id.continue_booking) as Button?
                            if (continueButton != null) {
                                continueButton.text = getString("continue")
                                continueButton.setOnClickListener {
                                    dialog.dismiss()

                                    val fragment = FragmentPromotionNew.instance
                                    val args = Bundle()
                                    fragment.arguments = args

                                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                                    transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.slide_enter_backstack, R.anim.slide_exit_backstack)
                                    transaction.replace(R.id.container, fragment, "Enter voucher")
                                    transaction.addToBackStack("Enter voucher")
                                    transaction.commit()
                                }
                            }
                        } else {
                            //apply coupon
                            EventBus.getDefault()!!.removeStickyEvent(coupon)
                            // The sticky CouponEvent reaches this fragment's own handler, which
                            // applies the coupon.
                            EventBus.getDefault()!!.postSticky(CouponEvent(coupon, coupon.id))

                            dialog.dismiss()
                        }
                    })
                }
            })
        }, 1000)
    }

    /**
     * While stopped, the fragment is unregistered, so sticky events wait until onResume registers
     * it again.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault()!!.unregister(this)

        requireView().findViewById<MapView>(R.id.map_view)?.onStop()
    }

    override fun onResume() {
        super.onResume()

        // onCreate registers first, so this only registers again after onStop.
        if (!EventBus.getDefault()!!.isRegistered(this)) {
            EventBus.getDefault()!!.register(this)
        }

        val map = requireView().findViewById<MapView>(R.id.map_view)
        map?.onResume()

        // Markers from an earlier map are zoomed to again once the map has a size.
        if (mPickupMarker != null && mDestinationMarker != null) {
            if ((requireView().findViewById<MapView>(R.id.map_view)?.measuredWidth ?: -1) > 0 && (requireView().findViewById<MapView>(R.id.map_view)?.measuredHeight ?: -1) > 0) {
                fitZoomMap(mPickupMarker!!.position, mDestinationMarker!!.position)
            }
        }

        // The vehicle types are fetched again on every resume, so returning from another screen
        // refreshes prices and availability for the current ride.
        if (view != null) {
            getVehicleTypes()
        }
    }

}
