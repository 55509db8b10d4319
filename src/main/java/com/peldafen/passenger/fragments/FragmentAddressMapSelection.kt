/*
 * Lets the user pick a pickup or destination address by moving a map under a centre marker. When
 * the map is ready the camera goes to the address passed in, or else to the device location. Each
 * time the camera stops, the centre coordinate is read and a lookup is posted after 250 ms,
 * replacing any pending one; it geocodes on a worker thread and then fills the text field and
 * mAddress on the main thread. Confirm posts mAddress as a sticky event and pops the back stack.
 */
package com.peldafen.passenger.fragments

import android.content.pm.PackageManager
import android.graphics.Point
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.events.OrderAddressEvent

import java.io.IOException
import java.util.Locale

import org.greenrobot.eventbus.EventBus

class FragmentAddressMapSelection : BaseFragment() {
    /**
     * Created in onActivityCreated; getAddress reads it, so lookups must not start before then.
     */
    private lateinit var mGeocoder: Geocoder
    /**
     * Map centre read by the lookup; written by the idle listener on the main thread and by
     * getAddress on the worker thread. Its start value of 0,0 is rejected by getAddress.
     */
    internal var currentLatLng: LatLng? = LatLng(0.0, 0.0)
    /**
     * With no looper argument this handler binds to the looper of the thread that creates the
     * fragment; it holds the pending delayed lookup.
     */
    internal val mHandler = Handler()
    internal lateinit var googleMap: GoogleMap
    private var mIsPickup: Boolean = false
    internal lateinit var mCameraChangeRunnable: Runnable
    /**
     * Stays false until the first camera target is chosen; while false, idle events post no
     * lookup.
     */
    internal var mMapMoved = false
    /**
     * Starts as the address passed in for editing, is replaced by each successful lookup, and is
     * what confirm sends, so it can be null then.
     */
    internal var mAddress: Address? = null


    /**
     * Sets the marker back to absolute scale 1 and full alpha over 150 ms, first posting to the
     * main thread when called from another one, since views are animated on the UI thread.
     */
    internal fun animateMarkerDown() {
        if (Looper.getMainLooper().thread !== Thread.currentThread()) {
            BackgroundExecutor.executeOnMainThread(Runnable {
                val marker = requireView().findViewById<ImageView>(R.id.location_marker)
                marker?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.alpha(1.0f)?.setDuration(150)?.start()
            })
        } else {
            val marker = requireView().findViewById<ImageView>(R.id.location_marker)
            marker?.animate()?.scaleX(1.0f)?.scaleY(1.0f)?.alpha(1.0f)?.setDuration(150)?.start()
        }
    }


    /**
     * Grows the marker relative to its current scale, so from 1.0 it reaches 1.5, and halves its
     * alpha; thread handling matches animateMarkerDown.
     */
    internal fun animateMarkerUp() {
        if (Looper.getMainLooper().thread !== Thread.currentThread()) {
            BackgroundExecutor.executeOnMainThread(Runnable {
                val marker = requireView().findViewById<ImageView>(R.id.location_marker)
                marker?.animate()?.scaleXBy(0.5f)?.scaleYBy(0.5f)?.alpha(0.5f)?.setDuration(150)?.start()
            })
        } else {
            val marker = requireView().findViewById<ImageView>(R.id.location_marker)
            marker?.animate()?.scaleXBy(0.5f)?.scaleYBy(0.5f)?.alpha(0.5f)?.setDuration(150)?.start()
        }
    }


    /**
     * Blocking reverse geocode called from the worker thread. It stores the point in currentLatLng
     * and returns the first result only when it has coordinates and some locality, sub-locality or
     * first address line; otherwise, and on an IOException, it returns null.
     */
    internal fun getAddress(currentLatLng: LatLng?): android.location.Address? {
        // A null point or either coordinate equal to 0.0 counts as no position, so latitude 0.0
        // with longitude 13.4 returns null without calling the geocoder.
        if ((currentLatLng?.latitude ?: 0.0) == 0.0 || (currentLatLng?.longitude ?: 0.0) == 0.0)
            return null
        this.currentLatLng = currentLatLng
        var addresses: List<android.location.Address>? = null
        try {
            addresses = mGeocoder.getFromLocation(currentLatLng?.latitude!!, currentLatLng?.longitude!!, 1)
            if (addresses.isEmpty())
                return null
            val address = addresses[0]
            return if (address?.hasLatitude()!!
                    && address.hasLongitude()
                    && (address.locality?.isNotEmpty() == true
                            || address.subLocality?.isNotEmpty() == true
                            || address.getAddressLine(0) != null)) {
                address
            } else {
                null
            }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        } catch (nullPointerException: NullPointerException) {
            nullPointerException.printStackTrace()
        }
        return null
    }


    /**
     * Copies geocoder fields into the app's Address model, then shows and stores it on the main
     * thread. City comes from locality, or sub-locality when locality is null; other fields are
     * set only when Utils.isNull does not report them.
     */
    internal fun setAddressData(address: android.location.Address) {
        val updatedAddress = Address()
        if (address.locality != null) {
            updatedAddress.city = address.locality
        } else if (address.subLocality != null) {
            updatedAddress.city = address.subLocality
        }

        if (!Utils.isNull(address.thoroughfare)) {
            updatedAddress.streetName = address.thoroughfare
        }

        if (!Utils.isNull(address.postalCode)) {
            updatedAddress.postalCode = address.postalCode
        }

        if (!Utils.isNull(address.subThoroughfare)) {
            updatedAddress.houseNumber = address.subThoroughfare
        }

        if (!Utils.isNull(address.countryCode)) {
            updatedAddress.countryCode = address.countryCode
        }

        if (!Utils.isNull(address.latitude)) {
            updatedAddress.latitude = address.latitude
        }

        if (!Utils.isNull(address.longitude)) {
            updatedAddress.longitude = address.longitude
        }

        if (!Utils.isNull(address.getAddressLine(0))) {
            updatedAddress.internationalAlias = address.getAddressLine(0)
        }

        // mAddress is assigned on the main thread, the same thread that runs the confirm click
        // listener that reads it.
        BackgroundExecutor.executeOnMainThread(Runnable {
            // The lookup can end after the user has left the screen and its view is gone.
            val addressText = view?.findViewById<TextInputEditText>(R.id.address_text)
            addressText?.let {
                addressText.setText(updatedAddress.getAddressLine())
            }
            mAddress = updatedAddress
        })
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only the language of the default locale is kept, so a default of de_AT gives
        // Locale("de") and results carry no country part.
        mGeocoder = Geocoder(getActivity(), Locale(Locale.getDefault().language))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both argument keys are string resources; with no arguments the screen is for a
        // destination with no address to edit, and a non-Address value under the edit key also
        // gives null.
        mIsPickup = if (getArguments() != null) getArguments()!!.getBoolean(getString(R.string.bundle_pickup_selection), false) else false
        mAddress = if (getArguments() != null) getArguments()!!.getSerializable(getString(R.string.bundle_edit_address)) as? Address else null

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_address_map_selection, container, false)
    }


    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onLowMemory() {
        super.onLowMemory()
        view?.findViewById<MapView>(R.id.map_view)?.onLowMemory()
    }


    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.map_view)?.onPause()
    }


    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.map_view)?.onResume()
    }


    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.map_view)?.onStop()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // MapView must receive onCreate before getMapAsync; the callback runs once the map is
        // ready.
        requireView().findViewById<MapView>(R.id.map_view).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.map_view).getMapAsync {
            googleMap = it

            // The my-location layer is turned on only when either location permission is held.
            if (ContextCompat.checkSelfPermission(requireContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                googleMap.isMyLocationEnabled = true

            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.setMinZoomPreference(5.0f)
            if (mAddress == null) {
                // One-shot location fix at balanced power accuracy, used only when no address was
                // passed in.
                Utils.locationService.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token).addOnSuccessListener {
                    // The answer can come after the user has left the screen.
                    if (!isAdded) return@addOnSuccessListener
                    val zoomLevel = TypedValue()
                    resources.getValue(R.dimen.zoom_level, zoomLevel, true)

                    // Without a fix (location off, or none to be had) the location is null and the
                    // camera stays where it is, for the user to move.
                    if (it != null) {
                        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), zoomLevel.float)
                        googleMap.animateCamera(cameraUpdate, 500, null)
                    }
                    // Lookups are posted only after this flag is set, so idle events before the
                    // location answer do not geocode the default position.
                    mMapMoved = true
                }
            } else {
                val zoomLevel = TypedValue()
                resources.getValue(R.dimen.zoom_level, zoomLevel, true)

                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(mAddress!!.latitude, mAddress!!.longitude), zoomLevel.float)
                googleMap.animateCamera(cameraUpdate, 500, null)
                // Set at once, so the idle event after this animation geocodes the given position
                // and replaces mAddress if the lookup succeeds.
                mMapMoved = true
            }

            // Drops the marker, reads the centre coordinate and debounces: an idle at 0 ms
            // schedules a lookup for 250 ms; another idle at 100 ms removes it and schedules one
            // for 350 ms, so only the last stop is geocoded.
            googleMap.setOnCameraIdleListener {
                animateMarkerDown()
                val point = Point()
                point.set(requireView().findViewById<MapView>(R.id.map_view).width / 2, requireView().findViewById<MapView>(R.id.map_view).height / 2)
                currentLatLng = googleMap.projection.fromScreenLocation(point)
                if (::mCameraChangeRunnable.isInitialized) {
                    mHandler.removeCallbacks(mCameraChangeRunnable)
                }
                mCameraChangeRunnable = CameraChangeRunnable(this)
                if (mMapMoved)
                    mHandler.postDelayed(mCameraChangeRunnable, 250)
            }

            googleMap.setOnCameraMoveStartedListener(CameraMoveStartedListener(this))

            // Moves a view found by fixed numeric ids under the map view: ALIGN_PARENT_TOP is
            // cleared and set again, and the top margin puts its top 50 dp above the map's bottom,
            // with 180 px on the right.
            BackgroundExecutor.executeOnMainThread(Runnable {
                // The user may have left the screen within the delay.
                if (getView() == null) return@Runnable
                val locationButton = (requireView().findViewById<MapView>(R.id.map_view).findViewById<View>(Integer.parseInt("1")).parent as View).findViewById<View>(Integer.parseInt("2"))
                val rlp = locationButton.layoutParams as RelativeLayout.LayoutParams
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                // For a map 1600 px high where Utils.dpToPx(50) returns 150, the top margin is
                // 1450 px.
                rlp.setMargins(0, requireView().findViewById<MapView>(R.id.map_view).measuredHeight - Utils.dpToPx(50), 180, 0)
                locationButton.requestLayout()
            }, 500)
        }

        requireView().findViewById<TextInputLayout>(R.id.address_input).hint = Utils.capitaliseString(
                (if (mIsPickup) getString("pickup") else getString("destination")))

        // Menu and search both close the screen without posting an address; with no activity
        // nothing happens.
        requireView().findViewById<FloatingActionButton>(R.id.menu_button).setOnClickListener {
            val fragmentManager = activity?.supportFragmentManager
            fragmentManager?.let { manager ->
                manager.popBackStack()
            }
        }
        requireView().findViewById<Button>(R.id.search_button).setOnClickListener {
            val fragmentManager = activity?.supportFragmentManager
            fragmentManager?.let { manager ->
                manager.popBackStack()
            }
        }

        requireView().findViewById<Button>(R.id.confirm_button).text = Utils.capitaliseString(if (mIsPickup) getString("button_confirm_location") else getString("button_confirm_destination"))
        requireView().findViewById<Button>(R.id.search_button).text = getString("search")
        requireView().findViewById<TextView>(R.id.title).text = Utils.capitaliseString(if (mIsPickup) getString("set_pickup_location") else getString("set_destination_location"))

        requireView().findViewById<Button>(R.id.confirm_button).setOnClickListener {
            // Posted sticky so a subscriber registering after this screen closes still receives
            // the last event; the address is null if no lookup succeeded and none was passed in.
            val event = OrderAddressEvent(mAddress)
            event.pickup = mIsPickup
            EventBus.getDefault().postSticky(event)

            val fragmentManager = activity?.supportFragmentManager
            fragmentManager?.let { manager ->
                manager.popBackStack()
            }
        }
    }


    override fun onDestroyView() {
        // MapView is not lifecycle-aware by itself, so each fragment lifecycle callback is
        // forwarded to it; its onDestroy goes here, while the view still exists.
        view?.findViewById<MapView>(R.id.map_view)?.onDestroy()
        super.onDestroyView()
    }


    companion object {


        /**
         * Returns an instance with no arguments, so unless the caller sets them it opens for a
         * destination with no address to edit.
         */
        fun getInstance(): FragmentAddressMapSelection {
            return FragmentAddressMapSelection()
        }
    }
}
