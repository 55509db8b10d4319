/*
 * Sets up the summary screen's Google map when it becomes ready. Zoom is limited to the range from
 * 8 up to the max_zoom_level resource. Only scroll and zoom gestures are enabled, and the built-in
 * controls are turned off. Tapping the pickup or destination marker opens address editing for that
 * end of the trip. The map is then stored on the fragment and padded, and markers are added only
 * when the map view already has a measured size.
 */
package com.peldafen.passenger.fragments

import android.util.Log
import android.util.TypedValue

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Marker
import com.peldafen.passenger.R
import com.peldafen.passenger.data.Utils

class MapReadyCallback(fragment: FragmentSummary) : OnMapReadyCallback {

    private val fragment: FragmentSummary = fragment

    override fun onMapReady(map: GoogleMap) {
        val typedValueMax = TypedValue()
        // getValue plus getFloat reads max_zoom_level as a raw float rather than as a scaled
        // dimension.
        fragment.resources.getValue(R.dimen.max_zoom_level, typedValueMax, true)

        map.setMaxZoomPreference(typedValueMax.getFloat())
        map.setMinZoomPreference(8f)
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL)

        map.getUiSettings().setCompassEnabled(false)
        map.getUiSettings().setScrollGesturesEnabled(true)
        map.getUiSettings().setZoomControlsEnabled(false)
        map.getUiSettings().setMyLocationButtonEnabled(false)
        map.getUiSettings().setTiltGesturesEnabled(false)
        map.getUiSettings().setMapToolbarEnabled(false)
        map.getUiSettings().setZoomGesturesEnabled(true)

        map.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                if (marker.equals(fragment.mPickupMarker)) {
                    Log.e("TAG", "onViewCreated: pickupmarkerclick")
                    fragment.editAddress(true)
                } else if (marker.equals(fragment.mDestinationMarker)) {
                    Log.e("TAG", "onViewCreated: destinationmarkerclick")
                    fragment.editAddress(false)
                }
                // Returning true consumes every marker tap, so the map skips its default centring
                // and info window, even for other markers.
                return true
            }
        })

        fragment.mGoogleMap = map
        // The 92 dp top inset, against 24 dp on the other sides, moves the area the map treats as
        // visible downwards.
        fragment.mGoogleMap!!.setPadding(Utils.dpToPx(24), Utils.dpToPx(92), Utils.dpToPx(24), Utils.dpToPx(24))

        // Markers are only placed once the map view has been laid out
        if ((fragment.requireView().findViewById<MapView>(R.id.map_view)?.getMeasuredWidth() ?: -1) > 0 && (fragment.requireView().findViewById<MapView>(R.id.map_view)?.getMeasuredHeight() ?: -1) > 0) {
            // A missing map_view gives -1 through the elvis fallback, so it is treated like an
            // unmeasured view.
            fragment.addMarkers()
        }
    }
}
