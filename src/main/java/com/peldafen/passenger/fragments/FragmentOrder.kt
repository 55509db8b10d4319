/*
 * Runs the passenger's order screen: choosing pickup and destination addresses, deciding from an
 * ETA whether a car can come now, and picking a later pickup date and time. onCreate either asks
 * the backend for a new Ride or takes one from the arguments. Pickup addresses then arrive as
 * EventBus events, and each one starts an ETA request that marks the ride on-demand or clears its
 * date. Tapping the time field fetches the earliest allowed order time and swaps the overview for
 * a date/time panel. Confirming there checks the chosen moment against that minimum, then moves on
 * to address selection or the summary, or pops back with a sticky edit event. Network answers
 * arrive off the main thread, and UI work is posted back through BackgroundExecutor.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.peldafen.passenger.BuildConfig
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.Eta
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.events.CloseAppEvent
import com.peldafen.passenger.events.DrawerEvent
import com.peldafen.passenger.events.EventPickupTimeEdit
import com.peldafen.passenger.events.OrderAddressEvent

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Holds the ride being built in mRide and the pickup in mPickupAddress. mSelectingTime and
 * mOnlyDateSelect choose which of three states back presses and the menu button act on.
 */
class FragmentOrder : BaseFragment() {

    /**
     * Set from the bundle_select_time argument: the screen opens straight on the date/time panel
     * with a ride passed in, and back or menu pops the fragment instead of returning to the
     * overview.
     */
    private var mOnlyDateSelect = false
    /**
     * True while the date/time panel is shown. While it is set, onEvent ignores address events and
     * back or menu closes the panel rather than closing the app or opening the drawer.
     */
    private var mSelectingTime = false
    /**
     * Taken from the bundle_edit_pickup_time argument. When set, the pickers start from mEditTime
     * and confirming posts EventPickupTimeEdit instead of writing to mRide.
     */
    internal var mEditPickupTime = false
    internal var mEditTime: DateTime? = null
    internal var mPickupAddress: Address? = null
    /**
     * Assigned either on a background thread when newRide answers, or from the arguments in
     * date-only mode. Code reached before that checks isInitialized, or runs only after it is set.
     */
    internal lateinit var mRide: Ride
    /**
     * Only its hour and minute are read when a moment is built; its date part is whatever day it
     * was created on.
     */
    internal var selectedTime: DateTime? = null
    /**
     * Only its year, month and day are read when a moment is built; its clock part is ignored.
     */
    internal var selectedDate: DateTime? = null
    /**
     * Earliest order time from the orders minimalRequestdate call, moved to the Europe/Amsterdam
     * zone. It stays null until that answer arrives, and the pickers and confirm button fall back
     * to the current time meanwhile.
     */
    internal var minimumOrderTime: DateTime? = null

    companion object {
        /**
         * Builds a bare fragment; callers set the arguments (select-time, edit flags, ride, time,
         * coupon) afterwards.
         */
        fun getInstance(): FragmentOrder {
            return FragmentOrder()
        }

        /** A new order screen, like getInstance(), for callers that read it as a property. */
        @get:JvmName("instance")
        val instance: FragmentOrder
            get() = getInstance()
    }

    /**
     * Prints the medium date, then the "at" string, then the short time, all in the device's
     * default locale, for the confirm button's subtitle.
     */
    internal fun formatDateTime(time: DateTime): String {
        return String.format("%s %s %s",
                DateTimeFormat.mediumDate().withLocale(Locale.getDefault()).print(time),
                getString("at"),
                DateTimeFormat.shortTime().withLocale(Locale.getDefault()).print(time)
        )
    }

    /**
     * Asks the eta endpoint how far a car is from the pickup. The answer either sets the ride to
     * now and on-demand, or resets the time field to "pick_time". Both callers invoke it only
     * after mRide has been assigned, which the failure branch relies on when it clears the date.
     */
    internal fun getETA() {
        val keys = ArrayList<String>()
        keys.add("departureLat")
        keys.add("departureLng")

        val values = ArrayList<String>()
        // Values line up by index with the keys above, so latitude and longitude must stay in this
        // order.
        values.add(mPickupAddress?.latitude.toString())
        values.add(mPickupAddress?.longitude.toString())

        val backend = BuildConfig.DISPATCH_BACKEND

        // The dispatch backend from the build config is sent only when Utils.isNull says it is
        // set.
        if (!Utils.isNull(backend)) {
            keys.add("backend")
            values.add(backend)
        }


        Backend.getDefault().get("eta", keys, values, object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // The exception message is read as an APIError JSON. When it parses, only the
                // NO_CARS_ONLINE code changes anything, and any other code leaves the screen as it
                // was.
                val error = Utils.fromJson(e.message, APIError::class.java)
                BackgroundExecutor.executeOnMainThread(
                    object : Runnable {

                        override fun run() {
                            if (null != error) {
                                if ("NO_CARS_ONLINE" == error.code) {
                                    // The answer can come after the user has left this screen and
                                    // its view is gone; the ride's date is cleared all the same.
                                    val pickUpTimeText = view?.findViewById<TextInputEditText>(R.id.pickup_time_text)
                                    pickUpTimeText?.setText(getString("pick_time"))
                                    if (mRide.requestedDate != null) { // set ride's date to null if we had selected one previously.
                                        mRide.requestedDate = null
                                    }
                                }
                            } else {
                                // Reached only when the message did not parse as an APIError, so
                                // the raw IOException is shown.
                                showError(e)
                            }
                        }
                    })
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body is treated as an empty JSON object, so eta, or its duration,
                // comes out null and the default below applies.
                val json = response.body?.string() ?: "{}"
                val eta: Eta? = Utils.fromJson(json, Eta::class.java)
                // Duration is converted from seconds to minutes
                var minutes = eta?.duration?.value
                if (minutes != null) {
                    // Whole-number division: 299 seconds gives 4 and 359 seconds gives 5.
                    minutes /= 60
                } else {
                    // With no duration the default of 6 makes pickupTime 7, so the ride is not
                    // marked as now.
                    minutes = 6
                }
                // The ceil of a whole number changes nothing, so this is minutes + 1. For example,
                // 300 s gives 5 then 6 and counts as now, while 360 s gives 6 then 7 and does not.
                val pickupTime = Math.ceil((minutes + 1).toDouble()).toInt()
                if (6 >= pickupTime) {
                    BackgroundExecutor.executeOnMainThread(
                        object : Runnable {

                            override fun run() {
                                // The answer can come after the view is destroyed; then neither
                                // the text nor the ride is touched.
                                if (null == view) {
                                    return
                                }
                                val pickUpTimeText = requireView().findViewById<TextInputEditText>(R.id.pickup_time_text)
                                pickUpTimeText?.setText(getString("now"))
                                // Stores the current moment as an ISO string; onDemand marks the
                                // ride for immediate dispatch.
                                mRide.requestedDate = DateTime.now().toString()
                                mRide.onDemand = true
                            }
                        })

                } else {
                    BackgroundExecutor.executeOnMainThread(
                        object : Runnable {

                            override fun run() {
                                if (null == view) {
                                    return
                                }
                                val pickUpTimeText = requireView().findViewById<TextInputEditText>(R.id.pickup_time_text)
                                pickUpTimeText?.setText(getString("pick_time"))
                                if (this@FragmentOrder::mRide.isInitialized && mRide.requestedDate != null) { // set ride's date to null if we had selected one previously.
                                    mRide.requestedDate = null
                                    mRide.onDemand = false
                                }
                            }
                        })
                }
            }
        })
    }

    /**
     * Opens FragmentAddressSelection for the pickup (true) or the destination (false). It hands
     * over the ride, with any known pickup copied into departure, and the promotion coupon if this
     * fragment got one.
     */
    private fun goToAddressSelection(pickupSelection: Boolean) {
        // Until the ride from onCreate has arrived (or when it could not be made) there is no
        // ride to hand on, and a tap does nothing.
        if (!this::mRide.isInitialized) return
        val fragmentAddressSelection: Fragment = FragmentAddressSelection.getInstance()
        val args = Bundle()
        args.putBoolean(getString(R.string.bundle_pickup_selection), pickupSelection)
        if (mPickupAddress != null) {
            mRide.departure = mPickupAddress
        }
        // The ride goes into the bundle by serialization, so changes the next screen makes are not
        // seen in this mRide.
        args.putSerializable(getString(R.string.bundle_ride), mRide)
        val arg = arguments
        // The coupon is forwarded only if the caller supplied it, which keeps it alive across the
        // order flow.
        if (arg != null && arg.containsKey(getString(R.string.bundle_promotion_coupon))) {
            args.putString(getString(R.string.bundle_promotion_coupon), requireArguments().getString(getString(R.string.bundle_promotion_coupon)))
        }
        fragmentAddressSelection.arguments = args
        val fragmentManager: FragmentManager? = activity?.supportFragmentManager
        val ft = fragmentManager!!.beginTransaction()
        ft.setCustomAnimations(
            R.anim.fragment_enter, R.anim.fragment_exit,
            R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack
        )
        ft.replace(R.id.container, fragmentAddressSelection)
        // Placed on the back stack so back returns here with the same mRide.
        ft.addToBackStack(getString(R.string.backstack_address_selection))
        ft.commit()
    }

    /**
     * Moves on to FragmentSummary with the ride and any coupon. It is reached only from the
     * confirm button once the ride has a destination and a requested date.
     */
    private fun goToSummary() {
        val fragmentSummary = FragmentSummary.getInstance()
        val args = Bundle()
        args.putSerializable(getString(R.string.bundle_ride), mRide)
        val arg = arguments
        if (arg != null && arg.containsKey(getString(R.string.bundle_promotion_coupon))) {
            args.putString(getString(R.string.bundle_promotion_coupon), requireArguments().getString(getString(R.string.bundle_promotion_coupon)))
        }
        fragmentSummary.arguments = args
        val fragmentManager: FragmentManager? = activity?.supportFragmentManager
        val ft = fragmentManager!!.beginTransaction()
        ft.setCustomAnimations(
            R.anim.fragment_enter, R.anim.fragment_exit,
            R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack
        )
        ft.replace(R.id.container, fragmentSummary)
        ft.addToBackStack(getString(R.string.backstack_summary))
        ft.commit()
    }

    /**
     * Both the input layout and the edit text inside it get the same listener, so a tap lands
     * wherever it hits. It is called again whenever the time panel is closed.
     */
    private fun initClickListeners() {
        val pickupAddressInputLayout = requireView().findViewById<TextInputLayout>(R.id.pickup_inputlayout)
        pickupAddressInputLayout?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                goToAddressSelection(true)
            }
        })
        val pickupAddress = requireView().findViewById<TextInputEditText>(R.id.pickup_address)
        pickupAddress?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                goToAddressSelection(true)
            }
        })
        val destinationAddressInputLayout = requireView().findViewById<TextInputLayout>(R.id.destination_inputlayout)
        destinationAddressInputLayout?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                goToAddressSelection(false)
            }
        })
        val destinationAddress = requireView().findViewById<TextInputEditText>(R.id.destination_address)
        destinationAddress?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                goToAddressSelection(false)
            }
        })
        val pickupTimeInputLayout = requireView().findViewById<TextInputLayout>(R.id.time_inputlayout)
        pickupTimeInputLayout?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                initDateSelect()
            }
        })
        val pickupTime = requireView().findViewById<TextInputEditText>(R.id.pickup_time_text)
        pickupTime?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                initDateSelect()
            }
        })
    }

    /**
     * Shows the loader, marks the panel as open, swaps the menu icon for a back arrow, then
     * fetches the order's minimum request date. If the order manager has no current order id yet,
     * it first creates a ride and fetches the date only after that succeeds.
     */
    private fun initDateSelect() {
        showLoader("loading")
        mSelectingTime = true
        requireView().findViewById<FloatingActionButton>(R.id.menu_button)?.setImageResource(R.drawable.back_arrow)
        val callBack = object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(
                    object : Runnable {

                        override fun run() {
                            hideLoader("loading")
                            showError(e)
                        }
                    })
            }

            override fun onResponse(call: Call, response: Response) {
                val data = (response.body?.string() ?: "{}")
                // The response is expected to hold a "time" field; it is parsed with sReadFormat
                // and then moved to the Europe/Amsterdam zone, keeping the same instant.
                val json = Utils.fromJson(data, JsonObject::class.java)!!
                val element = json.get("time")
                val date = DateTime.parse(element.asString, sReadFormat)
                // Written on the network thread before the main-thread post, so the post and any
                // later picker taps see it.
                minimumOrderTime = date.withZone(DateTimeZone.forID("Europe/Amsterdam"))

                BackgroundExecutor.executeOnMainThread(
                    object : Runnable {

                        override fun run() {
                            // The loader stays up if the view is gone, since no view is left to
                            // update.
                            if (null == view) {
                                return
                            }
                            hideLoader("loading")
                            requireView().findViewById<ConstraintLayout>(R.id.pickup_time_container)?.setVisibility(View.VISIBLE)
                            requireView().findViewById<ConstraintLayout>(R.id.ride_info_container)?.setVisibility(View.GONE)
                            // When editing, the panel shows the existing pickup time. Otherwise
                            // both selections start three minutes after the minimum, so a minimum
                            // of 14:00 shows 14:03.
                            if (mEditPickupTime) {
                                requireView().findViewById<TextView>(R.id.pickup_date)?.setText(DateTimeFormat.mediumDate().withLocale(Locale.getDefault()).print(mEditTime))
                                requireView().findViewById<TextView>(R.id.pickup_time)?.setText(DateTimeFormat.shortTime().withLocale(Locale.getDefault()).print(mEditTime))
                                requireView().findViewById<TextView>(R.id.button_sub_title)?.setText(formatDateTime(mEditTime ?: DateTime.now()))
                            } else {
                                selectedTime = minimumOrderTime?.plusMinutes(3)
                                selectedDate = minimumOrderTime?.plusMinutes(3)
                                requireView().findViewById<TextView>(R.id.pickup_date)?.setText(DateTimeFormat.mediumDate().withLocale(Locale.getDefault()).print(selectedDate))
                                requireView().findViewById<TextView>(R.id.pickup_time)?.setText(DateTimeFormat.shortTime().withLocale(Locale.getDefault()).print(selectedDate))
                                requireView().findViewById<TextView>(R.id.button_sub_title)?.setText(formatDateTime(minimumOrderTime?.plusMinutes(3) ?: DateTime.now()))
                            }
                        }
                    })
            }
        }
        if (Utils.isNull(OrderManager.getInstance().currentOrder?.id)) {
            // When no order exists yet, a ride is created first so that currentOrder has an id for
            // the minimalRequestdate path.
            Backend.getDefault().orderManager.newRide(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    BackgroundExecutor.executeOnMainThread(
                        object : Runnable {

                            override fun run() {
                                // A failed ride creation only removes the loader; no error is
                                // shown and the panel is not opened.
                                hideLoader("loading")
                            }
                        })
                }

                override fun onResponse(call: Call, response: Response) {
                    Backend.getDefault().get("orders", OrderManager.getInstance().currentOrder.id, "minimalRequestdate", callBack)
                }
            }, false)
        } else {
            Backend.getDefault().get("orders", OrderManager.getInstance().currentOrder.id, "minimalRequestdate", callBack)
        }
    }

    /**
     * In the overview, back closes the app. In date-only mode it pops this fragment. With the time
     * panel open, it closes the panel and restores the overview.
     */
    override fun backPressed() {
        if (!mSelectingTime) {
            EventBus.getDefault()?.post(CloseAppEvent())
        } else if (mOnlyDateSelect) {
            val fragmentManager: FragmentManager? = activity?.supportFragmentManager
            fragmentManager!!.popBackStack()
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.menu_button)?.setImageResource(R.drawable.ic_action_menu)
            requireView().findViewById<ConstraintLayout>(R.id.pickup_time_container)?.setVisibility(View.GONE)
            requireView().findViewById<ConstraintLayout>(R.id.ride_info_container)?.setVisibility(View.VISIBLE)
            // As the menu button does: the overview takes address events and back presses again.
            mSelectingTime = false
            initClickListeners()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the mode flags and any time being edited before the view exists, so onViewCreated
        // can choose between the overview and the time panel.
        mOnlyDateSelect = arguments?.getBoolean(getString(R.string.bundle_select_time), false) ?: false
        mEditTime = arguments?.getSerializable(getString(R.string.bundle_time)) as? DateTime
        mEditPickupTime = arguments?.getBoolean(getString(R.string.bundle_edit_pickup_time), false) ?: false
        // A time being edited seeds both selections, so the pickers and the confirm button start
        // from it.
        if (mEditTime != null && mEditPickupTime) {
            selectedDate = mEditTime
            selectedTime = mEditTime
        }
        if (!mOnlyDateSelect) {

            // Handles the answer from newRide: a failure is shown as an APIError when its message
            // parses, otherwise as the raw exception.
            val callBack = object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    val error = Utils.fromJson(e.message, APIError::class.java)
                    BackgroundExecutor.executeOnMainThread(
                        object : Runnable {

                            override fun run() {
                                if (null == error) {
                                    showError(e)
                                } else {
                                    showError(error)
                                }
                            }
                        })
                }

                override fun onResponse(call: Call, response: Response) {
                    // Runs on the network thread. The new ride gets an empty destination, so later
                    // checks on destination.addressLine see null until one is chosen.
                    mRide = Utils.fromJson(response.body!!.string(), Ride::class.java)!!
                    mRide.destination = Address()
                    // A pickup that arrived before the ride did gets its ETA now, since onEvent
                    // skipped that while mRide was not set.
                    if (mPickupAddress != null) {
                        getETA()
                    }
                    BackgroundExecutor.executeOnMainThread(
                        object : Runnable {

                            override fun run() {
                                if (null == view) {
                                    return
                                }
                                requireView().findViewById<TextInputEditText>(R.id.pickup_address)?.setText(mPickupAddress?.addressLine)
                            }
                        })
                }
            }
            Backend.getDefault().orderManager.newRide(callBack, false)
        } else {
            // In date-only mode the caller must pass the ride in the arguments; no backend call is
            // made.
            mRide = (arguments?.getSerializable(getString(R.string.bundle_ride))) as Ride
        }
        // Registered here so address events are caught before the view exists. onResume checks
        // before registering again, and onStop unregisters.
        EventBus.getDefault()?.register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_order_new, container, false)
    }

    /**
     * Takes a new pickup address, either built field by field from event.mAddress or taken as is
     * from event.mAddressModel. It is ignored in date-only mode and while the time panel is open.
     */
    @Subscribe
    fun onEvent(event: OrderAddressEvent) {
        if (!mOnlyDateSelect && !mSelectingTime) {
            val address = Address()
            if (event.mAddress != null) {
                // City comes from locality, falling back to subLocality; if both are null the city
                // stays unset.
                if (event.mAddress!!.locality != null) {
                    address.city = event.mAddress!!.locality
                } else if (event.mAddress!!.subLocality != null) {
                    address.city = event.mAddress!!.subLocality
                }
                if (!Utils.isNull(event.mAddress!!.thoroughfare)) {
                    address.streetName = event.mAddress!!.thoroughfare
                }
                if (!Utils.isNull(event.mAddress!!.postalCode)) {
                    address.postalCode = event.mAddress!!.postalCode
                }
                if (!Utils.isNull(event.mAddress!!.subThoroughfare)) {
                    address.houseNumber = event.mAddress!!.subThoroughfare
                }
                if (!Utils.isNull(event.mAddress!!.countryCode)) {
                    address.countryCode = event.mAddress!!.countryCode
                }
                if (!Utils.isNull(event.mAddress!!.latitude)) {
                    address.latitude = event.mAddress!!.latitude
                }
                if (!Utils.isNull(event.mAddress!!.longitude)) {
                    address.longitude = event.mAddress!!.longitude
                }
                // The first address line is kept as the international alias.
                if (!Utils.isNull(event.mAddress!!.getAddressLine(0))) {
                    address.internationalAlias = event.mAddress!!.getAddressLine(0)
                }
                mPickupAddress = address
            } else {
                // With no mAddress the model from the event is used as it is, which may be null
                // and then clears the pickup.
                mPickupAddress = event.mAddressModel
            }
            BackgroundExecutor.executeOnMainThread(
                    object : Runnable {

                        override fun run() {
                            val pickupAddress = requireView().findViewById<TextInputEditText>(R.id.pickup_address)
                            pickupAddress?.setText(mPickupAddress?.addressLine)
                        }
                    })
            // If the ride has not come back from newRide yet, the ETA is requested later from that
            // response instead.
            if (this::mRide.isInitialized) {
                getETA()
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // onCreate has already registered on the first resume, so the check keeps it from
        // registering twice; after onStop it registers again here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Puts a MapFragment into the child container, wires the menu, date, time, confirm and call
     * buttons, and sets the hints and labels. It then opens either the overview listeners or the
     * time panel, depending on the mode flags.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = MapFragment.getInstance()
        val args = Bundle()
        args.putBoolean("functionalMap", true)
        args.putBoolean("setLocation", true)
        mapFragment.arguments = args
        val childTransaction = childFragmentManager.beginTransaction()
        childTransaction.replace(R.id.container, mapFragment)
        childTransaction.commit()

        requireView().findViewById<FloatingActionButton>(R.id.menu_button)?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                // Mirrors backPressed: the overview opens the drawer, date-only mode pops the
                // fragment, and otherwise the time panel closes and the overview listeners are set
                // again.
                if (!mSelectingTime) {
                    EventBus.getDefault()?.post(DrawerEvent(true))
                } else if (mOnlyDateSelect) {
                    val fragmentManager: FragmentManager? = activity?.supportFragmentManager
                    fragmentManager!!.popBackStack()
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.menu_button)?.setImageResource(R.drawable.ic_menu_burger)
                    requireView().findViewById<ConstraintLayout>(R.id.pickup_time_container)?.setVisibility(View.GONE)
                    requireView().findViewById<ConstraintLayout>(R.id.ride_info_container)?.setVisibility(View.VISIBLE)
                    if (mSelectingTime) {
                        mSelectingTime = false
                    }
                    initClickListeners()
                }
            }
        })

        val pickupInputLayout = view.findViewById<TextInputLayout>(R.id.pickup_inputlayout)
        pickupInputLayout?.hint = getString("pickup_location")
        val destinationInputLayout = view.findViewById<TextInputLayout>(R.id.destination_inputlayout)
        destinationInputLayout?.hint = getString("destination")
        val destinationTextView = view.findViewById<TextInputEditText>(R.id.destination_address)
        destinationTextView?.setText(getString("where_to"))
        val timeInputLayout = view.findViewById<TextInputLayout>(R.id.time_inputlayout)
        timeInputLayout?.hint = getString("time")
        val buttonTextView = view.findViewById<TextView>(R.id.button_title)
        buttonTextView?.setText(getString("confirm_pickup_time"))



        // mSelectingTime is false on a fresh fragment, so date-only mode is what usually opens the
        // panel straight away.
        if (!mOnlyDateSelect && !mSelectingTime) {

            initClickListeners()
        } else {
            initDateSelect()
        }



        requireView().findViewById<TextView>(R.id.pickup_date)?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                val instant = DateTime.now()
                var earliestDate = minimumOrderTime
                // The earliest selectable day is the minimum order time, or the edited time when
                // editing and it is later. Joda treats isAfter(null) as "after now", which covers
                // a minimum that has not loaded yet.
                if (mEditPickupTime && null != mEditTime && mEditTime?.isAfter(minimumOrderTime) ?: false) {
                    earliestDate = mEditTime
                }
                val datePickerDialog = DatePickerDialog(requireContext(),
                        object : OnDateSetListener {

                            override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                                // DatePicker months start at 0, so +1 gives the Joda month.
                                selectedDate = DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth)
                                requireView().findViewById<TextView>(R.id.pickup_date)?.setText(DateTimeFormat.mediumDate().withLocale(Locale.getDefault()).print(selectedDate))
                                // Builds the moment from the chosen date and the chosen time,
                                // falling back to the minimum and then to now, with seconds set to
                                // 1. withZoneRetainFields keeps the wall-clock fields, so 14:30
                                // picked on any device means 14:30 in Amsterdam.
                                val time = DateTime()
                                        .withDate(selectedDate?.year ?: minimumOrderTime?.year ?: instant.year, selectedDate?.monthOfYear ?: minimumOrderTime?.monthOfYear ?: instant.monthOfYear, selectedDate?.dayOfMonth ?: minimumOrderTime?.dayOfMonth ?: instant.dayOfMonth)
                                        .withTime(selectedTime?.hourOfDay ?: minimumOrderTime?.hourOfDay ?: instant.hourOfDay, selectedTime?.minuteOfHour ?: minimumOrderTime?.minuteOfHour ?: instant.minuteOfHour, 1, 0).withZoneRetainFields(DateTimeZone.forID("Europe/Amsterdam"))
                                requireView().findViewById<TextView>(R.id.button_sub_title)?.setText(formatDateTime(time))
                            }
                        },
                        instant.year,
                        instant.monthOfYear - 1,
                        instant.dayOfMonth)
                // Days before earliestDate are disabled; with neither a minimum nor an edit time
                // the limit is now.
                datePickerDialog.datePicker.minDate = earliestDate?.millis ?: instant.millis
                datePickerDialog.show()
            }
        })

        requireView().findViewById<TextView>(R.id.pickup_time)?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                val instant = DateTime.now()
                // The time dialog opens at the minimum plus three minutes, or at the edited time
                // if that is later, or at the current time if the minimum is not known.
                var startTime = minimumOrderTime?.plusMinutes(3)
                if (mEditPickupTime && null != mEditTime && mEditTime?.isAfter(minimumOrderTime) ?: false) {
                    startTime = mEditTime
                }
                val timePickerDialog = TimePickerDialog(requireContext(),
                        object : TimePickerDialog.OnTimeSetListener {

                            override fun onTimeSet(timePicker: TimePicker?, hourOfDay: Int, minute: Int) {
                                // Only the hour and minute of this value are used later; its date
                                // is today.
                                selectedTime = DateTime().withHourOfDay(hourOfDay).withMinuteOfHour(minute)
                                requireView().findViewById<TextView>(R.id.pickup_time)?.setText(DateTimeFormat.shortTime().withLocale(Locale.getDefault()).print(selectedTime))
                                val time = DateTime()
                                        .withDate(selectedDate?.year ?: minimumOrderTime?.year ?: instant.year, selectedDate?.monthOfYear ?: minimumOrderTime?.monthOfYear ?: instant.monthOfYear, selectedDate?.dayOfMonth ?: minimumOrderTime?.dayOfMonth ?: instant.dayOfMonth)
                                        .withTime(selectedTime?.hourOfDay ?: minimumOrderTime?.hourOfDay ?: instant.hourOfDay, selectedTime?.minuteOfHour ?: minimumOrderTime?.minuteOfHour ?: instant.minuteOfHour, 1, 0).withZoneRetainFields(DateTimeZone.forID("Europe/Amsterdam"))
                                requireView().findViewById<TextView>(R.id.button_sub_title)?.setText(formatDateTime(time))
                            }
                        },
                        (startTime?.hourOfDay ?: instant.hourOfDay),
                        (startTime?.minuteOfHour ?: instant.minuteOfHour),
                        DateFormat.is24HourFormat(requireContext()))
                timePickerDialog.show()
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.confirm_pickup_time)?.setOnClickListener(object : OnClickListener {

            override fun onClick(view: View) {
                val instant = DateTime.now()
                // When no time was picked, hour and minute default to the minimum plus three
                // minutes, unlike the picker subtitles, which fall back to the bare minimum. For
                // example, a minimum of 14:00 with nothing picked gives 14:03:01 on the selected
                // or minimum day.
                val time = DateTime()
                        .withDate(selectedDate?.year ?: minimumOrderTime?.year ?: instant.year, selectedDate?.monthOfYear ?: minimumOrderTime?.monthOfYear ?: instant.monthOfYear, selectedDate?.dayOfMonth ?: minimumOrderTime?.dayOfMonth ?: instant.dayOfMonth)
                        .withTime(selectedTime?.hourOfDay ?: minimumOrderTime?.plusMinutes(3)?.hourOfDay ?: instant.hourOfDay, selectedTime?.minuteOfHour ?: minimumOrderTime?.plusMinutes(3)?.minuteOfHour ?: instant.minuteOfHour, 1, 0).withZoneRetainFields(DateTimeZone.forID("Europe/Amsterdam"))
                // Times earlier than the server minimum are refused with a dialog naming it. A
                // null minimum makes Joda compare against now.
                if (time.isBefore(minimumOrderTime)) {
                    val message = String.format("%s %s",
                            Application.getSharedInstance().getString("invalid_time"),
                            DateTimeFormat.shortTime().withLocale(Locale.getDefault()).print(minimumOrderTime))
                    AlertDialog.Builder(requireContext())
                            .setMessage(message)
                            .setNeutralButton(Application.getSharedInstance().getString("ok"), null)
                            .setCancelable(false)
                            .show()
                } else {
                    // When editing, the new time goes out as a sticky event so a screen that
                    // subscribes later still gets it, and the back stack is popped up to and
                    // including the edit-address entry.
                    if (mEditPickupTime) {
                        EventBus.getDefault().postSticky(EventPickupTimeEdit(time))
                        val fragmentManager: FragmentManager? = activity?.supportFragmentManager
                        fragmentManager!!.popBackStack(getString(R.string.backstack_edit_address), FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    } else {
                        // Without the ride (still being made, or its creation failed) there is
                        // nothing to schedule yet.
                        if (!this@FragmentOrder::mRide.isInitialized) return
                        // A ride with no destination yet goes to destination selection, carrying
                        // the time; one that has a destination goes to the summary. Both mark it
                        // as scheduled rather than on-demand.
                        if (mRide.destination.addressLine == null) {
                            mRide.onDemand = false
                            mRide.requestedDate = time.toString()
                            goToAddressSelection(false)
                        } else {
                            mRide.onDemand = false
                            mRide.requestedDate = time.toString()
                            this@FragmentOrder.goToSummary()
                        }
                    }
                }
            }
        })

        requireView().findViewById<FloatingActionButton>(R.id.call_button)?.setOnClickListener { CallClickListener.onClick(null, 0) }
        // A pickup that arrived before the view was built is shown now, since the earlier posted
        // update may have had no view to write to.
        if (mPickupAddress != null) {
            requireView().findViewById<TextInputEditText>(R.id.pickup_address)?.setText(mPickupAddress?.addressLine)
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
