/*
 * Lets the passenger pick a pickup and a destination for a ride, from typed suggestions, recent
 * addresses, saved places or a map, and then moves on to the next ordering screen. The ride, the
 * edit flag and the side to pick come in through the fragment arguments in onCreate. The two
 * chosen addresses live in mPickupAddress and mDestinationAddress, which the input paths fill and
 * checkContinue reads once both are set. Place lookups and other screens answer through sticky
 * EventBus events handled by the onEvent methods, which also keep the recent-address list in
 * preferences up to date. Choosing a pickup also asks the backend for an ETA, which decides
 * whether the pickup time shows as "now".
 */
package com.peldafen.passenger.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.BuildConfig
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterRecentAddresses
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.Eta
import com.peldafen.passenger.data.models.POI
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.events.EventAddressEdit
import com.peldafen.passenger.events.EventSavedPlace
import com.peldafen.passenger.events.MapCameraEvent
import com.peldafen.passenger.events.OrderAddressEvent
import com.peldafen.passenger.data.GetPlace
import com.peldafen.passenger.views.CustomAutoComplete
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Locale
import kotlin.math.ceil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class FragmentAddressSelection : BaseFragment() {
    /**
     * True when the screen edits an existing ride's address; checkContinue then goes back with an
     * EventAddressEdit instead of moving forward.
     */
    private var mEditAddress = false
    var mDestinationAddress: Address? = null
    /**
     * Read from the arguments; decides which field gets focus first and, in edit mode, which
     * side's address is sent back.
     */
    private var mPickupSelection = false
    private var mInputMethodManager: InputMethodManager? = null
    /**
     * Most recent first, loaded from preferences in onCreate and saved back as JSON by recentAdd;
     * the recent-addresses adapter works on this same list, so every change must be followed by
     * notifyDataSetChanged.
     */
    private lateinit var mRecentItems: ArrayList<Address>
    /**
     * Which of the two fields last gained focus; it keeps its value when a field loses focus, and
     * the map selection uses it to choose the side.
     */
    private var hasPickUpFocus = false
    var mPickupAddress: Address? = null

    /**
     * The ride being ordered; getETA sets its requestedDate and onDemand, and checkContinue copies
     * the chosen addresses into it before passing it on.
     */
    private lateinit var mRide: Ride

    private lateinit var mPickupAdapter: AutoCompleteAdapter

    private lateinit var mDestinationAdapter: AutoCompleteAdapter

    /**
     * Set on the background thread right before a place lookup; OrderAddressEvent falls back to it
     * when the event names no side.
     */
    var mGetPlaceIsPickUp = false

    companion object {
        /**
         * Creates a bare instance; onCreate reads the ride and flags from its arguments and falls
         * back to a new Ride and false flags when they are not set.
         */
        fun getInstance(): FragmentAddressSelection {
            return FragmentAddressSelection()
        }

        /** A new address screen, like getInstance(), for callers that read it as a property. */
        @get:JvmName("instance")
        val instance: FragmentAddressSelection
            get() = getInstance()
    }

    /**
     * Requests the ETA for a pickup at the given coordinates and shows "now"
     * as pickup time when a car can arrive soon enough.
     *
     * @param latitude
     * @param longitude
     */
    fun getETA(latitude: Double, longitude: Double) {
        // A zero latitude or longitude is what callers pass when the pickup has no coordinates, so
        // no request is sent for it.
        if (latitude == 0.0 || longitude == 0.0) {
            return
        }
        // Parameter names and values are two parallel lists: the value at each index belongs to
        // the name at the same index, so both must be added to in the same order.
        val parameters: ArrayList<String> = ArrayList<String>()
        parameters.add("departureLat")
        parameters.add("departureLng")
        val values: ArrayList<String> = ArrayList<String>()
        values.add(latitude.toString())
        values.add(longitude.toString())
        // The backend parameter is sent only when the build sets one.
        val backend = BuildConfig.DISPATCH_BACKEND
        if (!Utils.isNull(backend)) {
            parameters.add("backend")
            values.add(backend)
        }
        Backend.getDefault().get("eta", parameters, values, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The exception message is parsed as an API error body. When that yields no
                // APIError, showError reports the exception; a parsed error with a code other than
                // NO_CARS_ONLINE changes nothing.
                val apiError: APIError? = Utils.fromJson(e.message, APIError::class.java)
                // Network callbacks arrive off the main thread, so view and ride changes are
                // posted to it.
                BackgroundExecutor.executeOnMainThread(Runnable {
                    if (apiError != null) {
                        // With no cars online the pickup time is hidden, and an on-demand ride is
                        // reset to having no requested date; the view may be gone by then.
                        if ("NO_CARS_ONLINE" == apiError.code) {
                            view?.findViewById<TextView>(R.id.pickup_time)?.visibility = View.GONE
                            view?.findViewById<ImageView>(R.id.pickup_time_dot)?.visibility = View.GONE
                            if (mRide.onDemand) {
                                mRide.requestedDate = null
                                mRide.onDemand = false
                            }
                        }
                    } else {
                        showError(e)
                    }
                })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A missing body is read as an empty JSON object, so the default duration below
                // applies when no duration comes back.
                val body = response.body?.string() ?: "{}"
                val eta = Utils.fromJson(body, Eta::class.java)
                // Worked example: a value of 300 gives 5, which the increment below makes 6, so
                // "now" is shown. With no duration the default 6 becomes 7 and "now" is not shown.
                // Integer division drops the remainder, so 359 also gives 5.
                var duration = eta?.duration?.value?.div(60) ?: 6L

                duration++
                val minutes = ceil(duration.toDouble())
                BackgroundExecutor.executeOnMainThread(Runnable {
                    if (view == null) return@Runnable
                    // Soon enough means at most 6 minutes, and only for a ride that is on demand
                    // or has no requested time yet; a scheduled ride keeps its time.
                    if (6 >= minutes && (mRide.onDemand || null == mRide.requestedDate)) {
                        view!!.findViewById<TextView>(R.id.pickup_time).text = getString("now")
                        view!!.findViewById<TextView>(R.id.pickup_time)
                            .setVisibility(View.VISIBLE)
                        view!!.findViewById<ImageView>(R.id.pickup_time_dot)
                            .visibility = View.VISIBLE
                        // The ride becomes on demand with the current time as its requested date,
                        // which later makes checkContinue go to the summary instead of time
                        // selection.
                        mRide.requestedDate = DateTime.now().toString()
                        mRide.onDemand = true
                    } else if (mRide.onDemand) {
                        view!!.findViewById<TextView>(R.id.pickup_time).setVisibility(View.GONE)
                        view!!.findViewById<ImageView>(R.id.pickup_time_dot)
                            .setVisibility(View.GONE)
                        mRide.requestedDate = null
                        mRide.onDemand = false
                    }
                })
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here so that sticky events posted before the view exists are delivered;
        // onStop unregisters and onResume registers again.
        EventBus.getDefault().register(this)

        // A missing argument, or one that is not a Ride, gives a new, empty Ride.
        mRide = arguments?.getSerializable(getString(R.string.bundle_ride)) as? Ride ?: Ride()
        mEditAddress = arguments?.getBoolean(getString(R.string.bundle_edit_address), false) == true
        mPickupSelection = arguments?.getBoolean(getString(R.string.bundle_pickup_selection)) == true

        // The pickup always starts from the ride's departure, while the destination is prefilled
        // only when editing.
        mPickupAddress = mRide.departure
        if (mEditAddress) mDestinationAddress = mRide.destination

        val recentJson = Application.getPrefString(R.string.recent, "")
        val type: Type = object : TypeToken<ArrayList<Address>>() {}.type
        // When the parse gives no list, an empty one is used, so later code never sees null here.
        mRecentItems = Utils.fromJson(recentJson, type) as? ArrayList<Address> ?: ArrayList()

        if (mInputMethodManager == null) mInputMethodManager =
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_address_selection, container, false)
    }

    /**
     * Sticky, so an address posted while this screen was stopped, such as by a place lookup, is
     * delivered on registering again; the handler removes the event so it is handled once.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: OrderAddressEvent) {
        // EventBus delivers on the posting thread, possibly the background lookup, so all view
        // work is moved to the main thread.
        BackgroundExecutor.executeOnMainThread(Runnable {

            if (event.mAddressModel != null) {
                // This reads as (mGetPlaceIsPickUp && isPickup == null) || isPickup == true.
                // Events without an explicit side use the flag set by the field that started the
                // last place lookup; the lookups name their own side.
                if (mGetPlaceIsPickUp && event.isPickup == null || event.isPickup == true) {
                    mPickupAddress = event.mAddressModel
                    // Clearing focus afterwards also hides the pickup clear button through the
                    // field's focus listener.
                    if (view!!.findViewById<CustomAutoComplete>(R.id.pickup_address) != null) view!!.findViewById<CustomAutoComplete>(
                        R.id.pickup_address
                    ).setText(
                        mPickupAddress?.addressLine ?: ""
                    )
                    view!!.findViewById<CustomAutoComplete>(R.id.pickup_address)?.clearFocus()
                    // A new pickup refreshes the ETA; a missing coordinate becomes 0.0, which
                    // getETA skips.
                    getETA(mPickupAddress?.latitude ?: 0.0, mPickupAddress?.longitude ?: 0.0)
                } else {
                    mDestinationAddress = event.mAddressModel
                    if (view!!.findViewById<CustomAutoComplete>(R.id.destination_address) != null) view!!.findViewById<CustomAutoComplete>(
                        R.id.destination_address
                    ).setText(
                        mDestinationAddress?.addressLine ?: ""
                    )
                    view!!.findViewById<CustomAutoComplete>(R.id.destination_address)?.clearFocus()
                }
                // The window token comes from the focused view if there is one, otherwise from the
                // root view.
                mInputMethodManager?.hideSoftInputFromWindow(
                    view?.findFocus()?.windowToken ?: view?.windowToken,
                    0
                )
            }
            // recentContains returns true for a null address, so recentAdd is reached only with a
            // non-null one; a known address is moved to the front instead of being added twice.
            if (!recentContains(event.mAddressModel)) recentAdd(event.mAddressModel!!)
            // Moves on only once both sides are set.
            checkContinue()
            // Removing the sticky event keeps it from being delivered again when onResume
            // registers this fragment anew.
            EventBus.getDefault().removeStickyEvent(event)
        })
    }

    /**
     * Puts the address in front of the recent addresses, trims the list and stores it.
     */
    fun recentAdd(address: Address) {
        // Callers ask recentContains first, so the same place is not stored twice through them.
        mRecentItems.add(0, address)
        // Trimming starts only above 20 entries and then cuts to the first 19: a list that grows
        // to 21 keeps 19, while a list of 20 is left as it is.
        if (mRecentItems.size > 20) {
            val i = 19
            while (mRecentItems.size > i) {
                mRecentItems.removeAt(i)
            }
        }
        // The whole list is saved as JSON under the same key onCreate reads, so its order survives
        // restarts.
        Application.setPrefString(R.string.recent, Gson().toJson(mRecentItems))
        // The adapter is created in onViewCreated, so this must not run before the view exists.
        mAdapterRecentAddresses.notifyDataSetChanged()
    }

    /**
     * Treats two addresses as the same when they have equal coordinates, an equal places id or an
     * equal address line. A match is replaced by the new item and moved to the front. Null counts
     * as present, and an item that is not an Address never matches.
     */
    fun recentContains(item: Any?): Boolean {
        if (null == item) return true
        for (recent in mRecentItems) {
            if (item is Address) {
                if (recent?.latitude == item.latitude && recent?.longitude == item.longitude || recent?.placesId == item.placesId || recent?.addressLine == item.addressLine) {
                    // The method returns right after changing the list, so the loop never goes on
                    // over the changed list.
                    mRecentItems.remove(recent)
                    mRecentItems.add(0, item)
                    mAdapterRecentAddresses.notifyDataSetChanged()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Does nothing until both addresses are set. It then stores them in the ride and picks the
     * next screen: back to the caller when editing, the summary when the ride already has a
     * requested date, otherwise time selection.
     */
    private fun checkContinue() {
        if (null != mPickupAddress && null != mDestinationAddress) {
            mRide.departure = mPickupAddress
            mRide.destination = mDestinationAddress
            if (mInputMethodManager != null) mInputMethodManager!!.hideSoftInputFromWindow(
                view?.findFocus()?.windowToken ?: view?.windowToken,
                0
            )

            // In edit mode only one side's address is sent back, chosen by the side the screen was
            // opened for, not by which side changed.
            if (mEditAddress) {
                // Posted sticky, so a subscriber that registers only after this pop still receives
                // it.
                if (mPickupSelection) EventBus.getDefault()
                    .postSticky(EventAddressEdit(mPickupAddress, true))
                else EventBus.getDefault().postSticky(EventAddressEdit(mDestinationAddress, false))
                activity?.supportFragmentManager!!.popBackStack()
            } else {
                // A requested date is present either for a scheduled ride or after getETA found
                // that a car can come now; both skip time selection.
                if (null != mRide.requestedDate) {
                    val newFragment: Fragment = FragmentSummary.getInstance()
                    val arguments = Bundle()
                    arguments.putSerializable(getString(R.string.bundle_ride), mRide)
                    // The promotion coupon, when this screen got one, is passed on unchanged.
                    if (null != getArguments() && getArguments()!!
                            .containsKey(getString(R.string.bundle_promotion_coupon))
                    )
                        arguments.putString(
                            getString(R.string.bundle_promotion_coupon),
                            requireArguments().getString(getString(R.string.bundle_promotion_coupon))
                        )
                    newFragment.setArguments(arguments)
                    val ft = activity?.supportFragmentManager!!.beginTransaction()
                    ft.setCustomAnimations(
                        R.anim.fragment_enter,
                        R.anim.fragment_exit,
                        R.anim.fragment_enter_backstack,
                        R.anim.fragment_exit_backstack
                    )
                    // Replacing in the shared container with a back stack entry lets back return
                    // to this screen.
                    ft.replace(R.id.container, newFragment)
                    ft.addToBackStack(getString(R.string.backstack_summary))
                    ft.commit()
                } else {
                    // Time selection opens on the order screen with functionalMap false,
                    // setLocation true and the current time as its starting point.
                    val newFragment: Fragment = FragmentOrder.getInstance()
                    val arguments = Bundle()
                    arguments.putBoolean("functionalMap", false)
                    arguments.putBoolean("setLocation", true)
                    arguments.putBoolean(getString(R.string.bundle_select_time), true)
                    arguments.putSerializable(getString(R.string.bundle_time), DateTime.now())
                    arguments.putSerializable(getString(R.string.bundle_ride), mRide)
                    if (null != getArguments() && getArguments()!!
                            .containsKey(getString(R.string.bundle_promotion_coupon))
                    )
                        arguments.putString(
                            getString(R.string.bundle_promotion_coupon),
                            requireArguments().getString(getString(R.string.bundle_promotion_coupon))
                        )
                    newFragment.setArguments(arguments)
                    val ft = activity?.supportFragmentManager!!.beginTransaction()
                    ft.setCustomAnimations(
                        R.anim.fragment_enter,
                        R.anim.fragment_exit,
                        R.anim.fragment_enter_backstack,
                        R.anim.fragment_exit_backstack
                    )
                    ft.replace(R.id.container, newFragment)
                    ft.addToBackStack(getString(R.string.backstack_time_selection))
                    ft.commit()
                }
            }
        }
    }

    /**
     * EventBus refuses a second registration of the same subscriber, so the check avoids
     * registering again on the first resume after onCreate.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * While stopped, sticky events wait until onResume registers this fragment again.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Recent-address rows carry their holder as the view tag, and the row's position picks the
     * address. The side is the pickup only if its field has focus at that moment, otherwise the
     * destination.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener { clickedView ->
        val holder: AdapterRecentAddresses.Holder = clickedView?.tag as AdapterRecentAddresses.Holder
        val item = mAdapterRecentAddresses.getItem(holder.getLayoutPosition())

        if (view!!.findViewById<CustomAutoComplete>(R.id.pickup_address).hasFocus()) {
            view!!.findViewById<CustomAutoComplete>(R.id.pickup_address)
                .setText(item?.getAddressLine() ?: "")
            mPickupAddress = item
        } else {
            view!!.findViewById<CustomAutoComplete>(R.id.destination_address)
                .setText(item?.getAddressLine() ?: "")
            mDestinationAddress = item
        }
        checkContinue()
    }

    private lateinit var mAdapterRecentAddresses: AdapterRecentAddresses
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The keyboard is hidden before leaving; the pop itself goes through the main-thread
        // executor.
        val back = view.findViewById<FloatingActionButton>(R.id.back)
        back.setOnClickListener {
            mInputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
            BackgroundExecutor.executeOnMainThread(Runnable {
                activity?.supportFragmentManager!!.popBackStack()
            })
        }

        // Saved places is told to pick a pickup only when the pickup field has focus; otherwise it
        // gets no arguments at all, and its answer comes back as an EventSavedPlace.
        view.findViewById<ConstraintLayout>(R.id.saved_places_button).setOnClickListener(View.OnClickListener {
            val newFragment: Fragment = FragmentSavedPlaces.getInstance()
            val arguments = Bundle()
            if (view.findViewById<CustomAutoComplete>(R.id.pickup_address).hasFocus()) {
                arguments.putBoolean(getString(R.string.bundle_pickup_selection), true)
                newFragment.setArguments(arguments)
            }
            val ft = activity?.supportFragmentManager!!.beginTransaction()
            ft.setCustomAnimations(
                R.anim.fragment_enter,
                R.anim.fragment_exit,
                R.anim.fragment_enter_backstack,
                R.anim.fragment_exit_backstack
            )
            ft.replace(R.id.container, newFragment)
            ft.addToBackStack(getString(R.string.backstack_time_selection))
            ft.commit()

        })

        view.findViewById<TextView>(R.id.title).text = getString("saved_places")
        view.findViewById<TextView>(R.id.sub_title).text = getString("saved_places_sub_title")
        view.findViewById<TextView>(R.id.saved_places_header).text =
            getString("saved_places_header")
        view.findViewById<TextView>(R.id.recent_header).text = getString("recent_header")
        view.findViewById<TextInputLayout>(R.id.pickup_inputlayout).hint =
            getString("pickup_location")
        view.findViewById<TextInputLayout>(R.id.destination_inputlayout).hint =
            getString("destination")
        view.findViewById<TextView>(R.id.select_on_map_title).text =
            getString("set_location_on_map")
        view.findViewById<TextView>(R.id.select_on_map_sub_title).text =
            getString("set_location_on_map_description")

        // Clearing a side also clears its address, so checkContinue waits for a new one; focus
        // moves to that field for typing.
        view.findViewById<ImageButton>(R.id.clear_pickup).setOnClickListener(View.OnClickListener {
            view.findViewById<CustomAutoComplete>(R.id.pickup_address).setText("")
            view.findViewById<CustomAutoComplete>(R.id.pickup_address)
                .requestFocus()
            mPickupAddress = null
        })

        view.findViewById<ImageButton>(R.id.clear_destination)
            .setOnClickListener(View.OnClickListener {
                view.findViewById<CustomAutoComplete>(R.id.destination_address).setText("")
                view.findViewById<CustomAutoComplete>(R.id.destination_address)
                    .requestFocus()
                mDestinationAddress = null
            })
        // A scheduled ride shows its requested time in the device locale and an on-demand ride
        // shows "now"; otherwise the time views stay as the layout has them.
        if (!Utils.isNull(mRide.requestedDate) && !mRide.onDemand) {
            view.findViewById<ImageView>(R.id.pickup_time_dot).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.pickup_time).setVisibility(View.VISIBLE)
            view.findViewById<TextView>(R.id.pickup_time).text = DateTimeFormat.mediumDateTime()
                .withLocale(Locale.getDefault()).print(
                    Utils.getReadableTime(
                        mRide.requestedDate
                    )
                )

        } else if (mRide.onDemand) {
            view.findViewById<ImageView>(R.id.pickup_time_dot).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.pickup_time).setVisibility(View.VISIBLE)
            view.findViewById<TextView>(R.id.pickup_time).text = getString("now")
        }
        // The adapter works on mRecentItems itself, which recentAdd and recentContains change in
        // place.
        mAdapterRecentAddresses =
            AdapterRecentAddresses(requireContext(), mRecentItems, mOnClickListener)

        view.findViewById<RecyclerView>(R.id.recent_addresses).adapter = mAdapterRecentAddresses

        view.findViewById<RecyclerView>(R.id.recent_addresses).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recent_addresses).addItemDecoration(
            DividerItemDecoration(
                view.findViewById<RecyclerView>(R.id.recent_addresses).context,
                (view.findViewById<RecyclerView>(R.id.recent_addresses).layoutManager as LinearLayoutManager?)!!.orientation
            )
        )
        view.findViewById<CustomAutoComplete>(R.id.pickup_address)
            .setText(mPickupAddress?.addressLine ?: "")


        // Only in edit mode is the destination prefilled and the pickup time tappable.
        if (mEditAddress) {
            view.findViewById<CustomAutoComplete>(R.id.destination_address)
                .setText(mDestinationAddress?.addressLine ?: "")

            // Tapping the pickup time reopens time selection for editing, starting from the ride's
            // requested date shown in the Europe/Amsterdam zone.
            view.findViewById<TextView>(R.id.pickup_time).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val newFragment: Fragment = FragmentOrder.getInstance()
                        val arguments = Bundle()
                        arguments.putBoolean("functionalMap", false)
                        arguments.putBoolean("setLocation", true)
                        arguments.putBoolean(getString(R.string.bundle_edit_pickup_time), true)
                        arguments.putBoolean(getString(R.string.bundle_select_time), true)
                        arguments.putSerializable(
                            getString(R.string.bundle_time),
                            DateTime.parse(mRide.requestedDate)
                                .withZone(DateTimeZone.forID("Europe/Amsterdam"))
                        )
                        arguments.putSerializable(getString(R.string.bundle_ride), mRide)
                        newFragment.setArguments(arguments)
                        val ft = activity?.supportFragmentManager!!.beginTransaction()
                        ft.setCustomAnimations(
                            R.anim.fragment_enter,
                            R.anim.fragment_exit,
                            R.anim.fragment_enter_backstack,
                            R.anim.fragment_exit_backstack
                        )
                        ft.replace(R.id.container, newFragment)
                        ft.addToBackStack(getString(R.string.backstack_time_selection))
                        ft.commit()
                    }
                }
            )
        }
        // Each field has its own suggestions adapter, so choosing from one list never touches the
        // other side.
        mPickupAdapter = AutoCompleteAdapter(requireContext(), false)
        view.findViewById<CustomAutoComplete>(R.id.pickup_address).setAdapter(mPickupAdapter)
        view.findViewById<CustomAutoComplete>(R.id.pickup_address)
            .setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, l: Long ->
                val item = mPickupAdapter.getItem(position)
                // Suggestions come in three kinds: a POI, whose address gets its code and its GPS
                // coordinates written as strings; a stored Address, used as it is and moved up in
                // the recents; or a Places prediction, looked up in the background.
                if (item is POI) {
                    val latLng = LatLng(item.gps.latitude, item.gps.longitude)
                    EventBus.getDefault().post(MapCameraEvent(latLng))
                    mPickupAddress = item.address
                    mPickupAddress?.poiCode = item.code
                    mPickupAddress?.setLatitude("" + item.gps.latitude)
                    mPickupAddress?.setLongitude("" + item.gps.longitude)
                    getETA(item.gps.latitude, item.gps.longitude)
                } else if (item is Address) {
                    // An Address from the list is expected to have coordinates, which both the
                    // camera move and the ETA use.
                    val latLng = LatLng(item.latitude!!, item.longitude!!)
                    EventBus.getDefault().post(MapCameraEvent(latLng))
                    if (!recentContains(item)) recentAdd(item)
                    getETA(item.latitude!!, item.longitude!!)
                    mPickupAddress = item
                } else {
                    val place = item as AutocompletePrediction

                    val id = place.placeId
                    var isAirport = false
                    // The airport flag comes from the prediction's place types and is passed on to
                    // the lookup.
                    for (i in place.placeTypes.indices) if (place.placeTypes[i] == Place.Type.AIRPORT) {
                        isAirport = true
                        break
                    }
                    // The picked place replaces the pickup once it is looked up; until then the
                    // screen doesn't move on with the previous one.
                    mPickupAddress = null

                    BackgroundExecutor.executeOnBackground(Runnable {
                        // The lookup's OrderAddressEvent names the pickup side, so it is routed
                        // there even when a destination lookup has started since.
                        mGetPlaceIsPickUp = true
                        GetPlace(id, isAirport, true).run()
                    })
                }
            }
        // Gaining focus marks pickup as the active side, shows its clear button, filters again on
        // any text already typed so that suggestions reappear, and forces the keyboard open.
        // Losing focus only hides the clear button.
        view.findViewById<CustomAutoComplete>(R.id.pickup_address)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        hasPickUpFocus = true
                        view!!.findViewById<ImageButton>(R.id.clear_pickup).visibility =
                            View.VISIBLE
                        if (!(view!!.findViewById<CustomAutoComplete>(R.id.pickup_address).text.isNullOrBlank()))
                            view!!.findViewById<CustomAutoComplete>(R.id.pickup_address)
                                .realPerformFiltering(
                                    view!!.findViewById<CustomAutoComplete>(
                                        R.id.pickup_address
                                    ).text, 0
                                )
                        mInputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                    } else {
                        view!!.findViewById<ImageButton>(R.id.clear_pickup).visibility =
                            View.GONE
                    }

                }
            })

        mDestinationAdapter = AutoCompleteAdapter(requireContext(), false)
        view.findViewById<CustomAutoComplete>(R.id.destination_address)
            .setAdapter(mDestinationAdapter)
        view.findViewById<CustomAutoComplete>(R.id.destination_address)
            .setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, position: Int, l: Long ->
                val item = mDestinationAdapter.getItem(position)
                // The same three kinds as in the pickup list, but a destination needs no ETA.
                if (item is POI) {
                    val latLng = LatLng(item.gps.latitude, item.gps.longitude)
                    EventBus.getDefault().post(MapCameraEvent(latLng))
                    mDestinationAddress = item.address
                    mDestinationAddress?.poiCode = item.code
                    mDestinationAddress?.setLatitude("" + item.gps.latitude)
                    mDestinationAddress?.setLongitude("" + item.gps.longitude)
                } else if (item is Address) {
                    val latLng = LatLng(item.latitude!!, item.longitude!!)
                    EventBus.getDefault().post(MapCameraEvent(latLng))
                    if (!recentContains(item)) recentAdd(item)
                    mDestinationAddress = item
                } else {
                    val place = item as AutocompletePrediction

                    val id = place.placeId
                    var isAirport = false
                    for (i in place.placeTypes.indices) if (place.placeTypes[i] == Place.Type.AIRPORT) {
                        isAirport = true
                        break
                    }
                    // Until the lookup answers, the screen does not move on with the previous
                    // destination.
                    mDestinationAddress = null

                    BackgroundExecutor.executeOnBackground(Runnable {
                        // The lookup's OrderAddressEvent names the destination side, so it is
                        // routed there even when a pickup lookup has started since.
                        mGetPlaceIsPickUp = false
                        GetPlace(
                            id,
                            isAirport,
                            false
                        ).run()
                    })
                }
            }

        // Mirrors the pickup focus listener, marking the destination as the active side.
        view.findViewById<CustomAutoComplete>(R.id.destination_address)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        hasPickUpFocus = false
                        view!!.findViewById<ImageButton>(R.id.clear_destination).visibility =
                            View.VISIBLE
                        if (!(view!!.findViewById<CustomAutoComplete>(R.id.destination_address).text.isNullOrBlank()))
                            view!!.findViewById<CustomAutoComplete>(R.id.destination_address)
                                .realPerformFiltering(
                                    view!!.findViewById<CustomAutoComplete>(
                                        R.id.destination_address
                                    ).text, 0
                                )
                        mInputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                    } else {
                        view!!.findViewById<ImageButton>(R.id.clear_destination).visibility =
                            View.GONE
                    }
                }
            })
        // The map screen gets the side from the last focused field and that side's current
        // address, which may be null, as its starting point under the edit-address key.
        view.findViewById<ConstraintLayout>(R.id.select_from_map_button).setOnClickListener(
            View.OnClickListener {
                val newFragment: Fragment = FragmentAddressMapSelection.getInstance()
                val arguments = Bundle()
                arguments.putBoolean(getString(R.string.bundle_pickup_selection), hasPickUpFocus)
                arguments.putSerializable(
                    getString(R.string.bundle_edit_address),
                    if (hasPickUpFocus) mPickupAddress else mDestinationAddress
                )
                newFragment.setArguments(arguments)
                val ft = activity?.supportFragmentManager!!.beginTransaction()
                ft.setCustomAnimations(
                    R.anim.fragment_enter,
                    R.anim.fragment_exit,
                    R.anim.fragment_enter_backstack,
                    R.anim.fragment_exit_backstack
                )
                ft.replace(R.id.container, newFragment)
                // Added to the back stack without a name, unlike the other screens opened here.
                ft.addToBackStack(null)
                ft.commit()
            }
        )
        // Initial focus goes to the side the screen was opened for, with the cursor at the start
        // of its text.
        if (mPickupSelection) {
            view.findViewById<CustomAutoComplete>(R.id.pickup_address).requestFocus()
            view.findViewById<CustomAutoComplete>(R.id.pickup_address).setSelection(0)
        } else {
            view.findViewById<CustomAutoComplete>(R.id.destination_address).requestFocus()
            view.findViewById<CustomAutoComplete>(R.id.destination_address).setSelection(0)
        }
    }

    /**
     * Sticky answer from saved places; unlike OrderAddressEvent it always names its side and is
     * handled on the delivering thread.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: EventSavedPlace) {
        if (event.mAddressModel != null) {
            if (event.isPickup) {
                mPickupAddress = event.mAddressModel
            } else {
                mDestinationAddress = event.mAddressModel
            }
        }
        // The same null rule as in OrderAddressEvent keeps recentAdd from getting a null address;
        // the event is removed before checkContinue so it is not handled again.
        if (!recentContains(event.mAddressModel)) recentAdd(event.mAddressModel!!)
        EventBus.getDefault().removeStickyEvent(event)
        checkContinue()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
