/*
 * Lets the user name an address and store it as a favourite place, either as a new entry or over
 * an existing one. The arguments read in onCreate choose edit mode, the list position and the
 * starting address. The address can then be replaced by an OrderAddressEvent or by a pick from the
 * autocomplete list. POI and Address picks replace it directly, and a place prediction is handed
 * to a background AirportCheckTask. Saving needs both an address and a non-empty name. The
 * fragment registers on EventBus in onCreate, registers again in onResume if it is missing, and
 * unregisters in onStop.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.textfield.TextInputLayout
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.ToolbarMode
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.POI
import com.peldafen.passenger.events.MapCameraEvent
import com.peldafen.passenger.events.OrderAddressEvent
import com.peldafen.passenger.views.CustomAutoComplete
import com.peldafen.passenger.views.MenuToolbar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FragmentAddSavedPlace : BaseFragment() {

    private lateinit var mPickupAdapter: AutoCompleteAdapter

    /**
     * Place being built; null until it is set from the arguments, an event or a pick, and while
     * null the save button does nothing.
     */
    private var address: Address? = null

    /**
     * Only decides whether save passes editPosition to Utils.savePlace; it is false when no
     * arguments or no flag are given.
     */
    private var isEdit = false

    /**
     * Null only when the fragment has no arguments; a bundle without the key gives 0 from getInt,
     * so edit mode then targets position 0.
     */
    private var editPosition: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isEdit = arguments?.getBoolean(getString(R.string.bundle_edit_saved_place),
                false) ?: false
        editPosition = arguments?.getInt(getString(R.string.bundle_saved_place_position))
        // Null when the key is missing; a stored value that is not an Address makes this cast
        // throw.
        address = arguments?.getSerializable(getString(R.string.bundle_saved_place)) as Address?
        EventBus.getDefault()
                .register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_new_saved_place, container, false)
    }

    @Subscribe
    fun onEvent(event: OrderAddressEvent) {
        event.let {
            it.mAddressModel?.let { model ->
                address = model
            }
        }
    }

    /**
     * Registers again after onStop has unregistered; the isRegistered check keeps EventBus from
     * rejecting a second registration made in onCreate.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * Any events posted between here and the next onResume are not delivered to this fragment.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.clear_name).setOnClickListener {
            requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).setText("")
        }
        requireView().findViewById<ImageButton>(R.id.address_clear).setOnClickListener {
            requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setText("")
        }
        requireView().findViewById<TextInputLayout>(R.id.saved_place_search).hint = getString("address")

        requireView().findViewById<TextInputLayout>(R.id.saved_place_name_container).hint = getString("name")
        requireView().findViewById<Button>(R.id.save).text = getString("button_save")

        mPickupAdapter = AutoCompleteAdapter(requireContext(), false)
        // Prefills both fields from the address given in edit mode; they are empty when there is
        // none.
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setText(address?.internationalAlias ?: "")
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).setText(address?.synonym ?: "")
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).setAdapter(mPickupAdapter)
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).onItemClickListener = object :
                AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = mPickupAdapter.getItem(position)

                // A POI moves the map camera and takes the POI's address, with its code and GPS
                // copied in; the coordinates are stored as strings, so a latitude of 52.1 becomes
                // "52.1".
                if (item is POI) {
                    val latLng = LatLng(item.gps.latitude, item.gps.longitude)
                    EventBus.getDefault().post(MapCameraEvent(latLng))
                    address = item.address
                    address?.poiCode = item.code
                    address?.setLatitude("" + item.gps.latitude)
                    address?.setLongitude("" + item.gps.longitude)

                    return
                } else if (item is Address) {
                    // A picked Address must carry both coordinates, because !! throws when either
                    // is null.
                    val lat = item.latitude!!
                    val lng = item.longitude!!
                    val latLng = LatLng(lat, lng)
                    EventBus.getDefault().post(MapCameraEvent(latLng))
                    address = item
                    return
                }
                // Any other item must be an AutocompletePrediction, or this cast throws; this
                // branch does not set address itself.
                item as AutocompletePrediction
                // Detect whether the prediction is an airport
                var isAirport = false
                // Stops at the first AIRPORT type, so types [AIRPORT, ESTABLISHMENT] set the flag
                // after one step.
                for (i in item.placeTypes.indices) {
                    if (item.placeTypes[i] == Place.Type.AIRPORT) {
                        isAirport = true
                        break
                    }
                }
                BackgroundExecutor.executeOnBackground(AirportCheckTask(item.placeId, isAirport))
            }
        }
        // The clear button for the address is shown only while that field has focus.
        requireView().findViewById<CustomAutoComplete>(R.id.saved_place_address).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) requireView().findViewById<ImageButton>(R.id.address_clear).visibility = View.VISIBLE
                else requireView().findViewById<ImageButton>(R.id.address_clear).visibility = View.GONE
            }
        }
        // Nothing happens when address is null or the name is empty. Otherwise the name becomes
        // the synonym, the type list is replaced by the single entry "favorite", and the place is
        // saved at editPosition in edit mode or with a null position when new.
        requireView().findViewById<Button>(R.id.save).setOnClickListener {
            address?.let { place ->
                if (requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).text.toString().isNotEmpty()) {
                    place.synonym = requireView().findViewById<CustomAutoComplete>(R.id.saved_place_name).text.toString()
                    val type: ArrayList<String> = arrayListOf()
                    type.add("favorite")
                    place.type = type
                    if (isEdit) Utils.savePlace(address, editPosition)
                    else Utils.savePlace(address, null)
                    activity?.supportFragmentManager!!.popBackStack()
                }
            }
        }
        // Sets the toolbar to back mode, with a back-arrow logo, a title and the call control
        // hidden.
        requireView().findViewById<MenuToolbar>(R.id.toolbar).mode = ToolbarMode.BACK
        requireView().findViewById<MenuToolbar>(R.id.toolbar).setLogo(R.drawable.back_arrow)
        requireView().findViewById<MenuToolbar>(R.id.toolbar).setTitle(getString("add_saved_place"))
        requireView().findViewById<MenuToolbar>(R.id.toolbar).setCallVisablility(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns an instance with no arguments, so the caller must set them for edit mode or a
         * starting address.
         */
        fun getInstance(): FragmentAddSavedPlace {
            return FragmentAddSavedPlace()
        }
    }
}
