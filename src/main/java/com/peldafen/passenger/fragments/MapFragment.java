/*
 * Shows a map with a pickup marker, a destination marker, a taxi marker, a route and a fixed
 * picker image at the map centre, and turns camera moves into address lookups. onCreate picks
 * functional or passive mode from the arguments and may start a location fetch. onCreateView
 * inflates the layout and onActivityCreated asks for the map, whose ready callback configures it
 * and recreates markers from saved positions. Each camera idle converts the screen centre to a
 * LatLng and, after a 250 ms debounce, geocodes it on a background thread and posts an
 * OrderAddressEvent. EventBus events, subscribed between onResume and onPause, add or remove
 * markers and polylines, while a main-thread poller lifts or lowers the picker image as the camera
 * moves or stops.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetDirection;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.views.InterceptingRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As the camera idle listener, the fragment learns when the user stops panning the map. Fields
 * such as currentLatLng, the three markers and mPolyLineList are shared by the lifecycle
 * callbacks, the EventBus handlers and the background geocoding calls.
 */
@SuppressWarnings("ConstantConditions")
public class MapFragment extends BaseFragment implements GoogleMap.OnCameraIdleListener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 11;

    /**
     * Applied to both axes of the shadow image once in onCreateView; the lift and drop animations
     * change only the picker image, never the shadow.
     */
    private static final float SHADOW_SCALE = 0.45f;
    private static final float SHADOW_ALPHA = 0.45f;

    /**
     * Must be an InterceptingRelativeLayout, because it is cast to that type to read isDragging
     * and to install the dragging listener.
     */
    private ViewGroup mRootView;
    private GoogleMap mMap;
    private MapView mMapView;
    /**
     * Picker image drawn over the map centre. Its visibility decides whether the poller animates
     * it and whether onCameraIdle geocodes the centre.
     */
    private ImageView mImgMarker;
    private ImageView mImgMarkerShadow;
    private Geocoder mGeocoder;
    /**
     * Null means the marker is absent. addMarker creates a pickup or destination marker only while
     * its field is null, so a second add for a filled slot does nothing.
     */
    private Marker mPickupMarker;
    private Marker mDestinationMarker;
    private Marker mTaxiMarker;
    /**
     * Polylines currently drawn for the route, filled by the AddPolyLineEvent handler and emptied
     * by removeRoute.
     */
    private List<Polyline> mPolyLineList;

    private int mEtaUpdate;
    /**
     * True while a GetDirection request is in flight, so addRoute does not start a second one.
     */
    private boolean isGettingDirections;
    /**
     * Functional maps show the picker, the my-location button and the route, and fetch the current
     * location. Passive maps only show markers.
     */
    private boolean mFunctionalMap;
    /**
     * Volatile because animateMarkerUp and animateMarkerDown can be called from background
     * threads. The flag makes each direction animate only once until the other direction runs.
     */
    volatile boolean currentlyUp = false;
    private DisplayMetrics metrics;
    /**
     * Last position of interest. It is written by both getAddress overloads, by onCameraIdle, by
     * the MapCameraEvent handler and by onLocationReceived.
     */
    private LatLng currentLatLng;
    /**
     * Pending debounced address lookup. It is removed before each repost and in onPause.
     */
    private Runnable mCamerachangeRunnable;
    private Handler mHandler;
    /**
     * Set just before a programmatic camera move, so that the next onCameraIdle skips geocoding a
     * position that is already known. onCameraIdle clears it on every call, so only one idle is
     * skipped.
     */
    private Boolean mDidJustSearch = false;

    /**
     * Re-entry point for setCurrentLocation. It is assigned at the start of that method, so
     * posting it before the first call posts null.
     */
    private Runnable retry;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private String[] mPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Zoom level of map.
     */
    private float mZoomLevel = 15f;
    /**
     * Set true in onCreate right after a location fetch is started. While it is true,
     * resolveCurrentAddress does not show the no-address message.
     */
    private boolean mMapSetup = false;

    public MapFragment() {
        super();
    }

    /**
     * Runs 125 ms after each resume. It re-centres the camera on the pickup only when no
     * destination exists, because fitZoomMap frames a pickup-destination pair.
     */
    private void zoomToPickupMarker() {
        if (mPickupMarker != null) {
            if (mDestinationMarker == null) {
                // The zoom dimension resource is read as a raw float through TypedValue rather
                // than as a pixel size.
                TypedValue typedValue = new TypedValue();
                getResources().getValue(R.dimen.zoom_level, typedValue, true);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), typedValue.getFloat()));
            }
        }
    }

    /**
     * Polls the camera on the main thread every interval milliseconds and compares each position
     * with the previous sample. When the map changes between moving and still, it lowers or lifts
     * the picker image.
     */
    private class MapChangeChecker implements Runnable {
        private CameraPosition oldPos = null;
        private boolean wasStatic;
        protected long interval = 100L;

        @Override
        public void run() {
            if (mMap != null && mImgMarker != null && mImgMarker.getVisibility() == View.VISIBLE) {

                CameraPosition newPos = null;

                try {
                    // Failures while reading the camera leave newPos null, and a null sample
                    // counts as static.
                    newPos = mMap.getCameraPosition();
                } catch (Exception e) {

                }

                // Defaults to static, so the first sample, when oldPos is still null, never
                // triggers a lift.
                boolean isStatic = true;

                // A zoom change above 0.01 or a latitude or longitude change above 0.0001 degrees
                // (about 11 m of latitude) between two 100 ms samples counts as motion. For
                // example, a pan from 52.0000 to 52.0002 latitude marks the camera as moving.
                if (newPos != null && oldPos != null && newPos.target != null && oldPos.target != null) {
                    float zoomDiff = Math.abs(newPos.zoom - oldPos.zoom);
                    double lngDiff = Math.abs(newPos.target.longitude - oldPos.target.longitude);
                    double latDiff = Math.abs(newPos.target.latitude - oldPos.target.latitude);
                    if (zoomDiff > 0.01f) {
                        isStatic = false;
                    }
                    if (lngDiff > 0.0001) {
                        isStatic = false;
                    }
                    if (latDiff > 0.0001) {
                        isStatic = false;
                    }
                }

                // Only a transition between moving and still triggers an animation, not every
                // sample.
                if (wasStatic != isStatic) {
                    if (isStatic) {
                        animateMarkerDown();
                    } else {
                        animateMarkerUp();
                    }

                }
                oldPos = newPos;
                wasStatic = isStatic;
            }

            // The loop reposts itself through the field, so onPause stops it by setting the field
            // to null. The instance that is running then ends after its current pass.
            if (mMapChangeChecker != null) { // might be released
                BackgroundExecutor.executeOnMainThread(mMapChangeChecker, interval);
            }
        }
    }

    private MapChangeChecker mMapChangeChecker;

    private void retryLocation() {
        setCurrentLocation();
    }

    /**
     * Success callback of the location request. It frames the location, posts its bounds and its
     * geocoded address, and retries through the retry runnable when there is no map or no
     * location.
     */
    private void onLocationReceived(Location location) {
        if (location != null && mMap != null) {
            EventBus.getDefault().post(new BoundsEvent(new LatLng(location.getLatitude(), location.getLongitude())));

            TypedValue typedValue = new TypedValue();
            if (getActivity() != null) {
                getActivity().getResources().getValue(R.dimen.zoom_level, typedValue, true);
                CameraUpdate mapUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), typedValue.getFloat());
                mMap.animateCamera(mapUpdate, 500, null);
            }

            // getAddress runs here on the main thread and also sets currentLatLng to this
            // location. The posted event may carry a null address when geocoding fails.
            EventBus.getDefault().post(new OrderAddressEvent(getAddress(new LatLng(location.getLatitude(), location.getLongitude()))));

            if (currentLatLng == null) {
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            }

        } else if (mMap == null) {
            // The map may not be ready yet, so the whole location fetch is repeated after 250 ms.
            // The else branch retries the same way when the location itself is null.
            BackgroundExecutor.executeOnMainThread(retry, 250L);
        } else {
            BackgroundExecutor.executeOnMainThread(retry, 250L);
        }
    }

    /**
     * Animates a marker's position over one second. Property.of binds the animator to the marker's
     * getPosition and setPosition, and each frame uses interpolate. A null marker or a null target
     * makes the call do nothing.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition) {

        TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> evaluateLatLng(fraction, startValue, endValue);
        if (marker != null && toPosition != null) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofObject(marker,
                    Property.of(Marker.class, LatLng.class, "position"),
                    typeEvaluator,
                    toPosition);
            objectAnimator.setDuration(1000);
            objectAnimator.start();
        }
    }

    /**
     * Returns the picker to rest only if it is lifted. Work off the main thread is posted to it,
     * because view animations must start on the UI thread.
     */
    private void animateMarkerDown() {
        if (!currentlyUp) {
            return;
        }
        currentlyUp = false;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            animateImgMarkerDown();
        } else {
            BackgroundExecutor.executeOnMainThread(this::animateImgMarkerDown);
        }
    }

    /**
     * Mirror of animateMarkerDown. currentlyUp is set before the animation is posted, so a repeat
     * call made before that animation runs is still ignored.
     */
    private void animateMarkerUp() {
        if (currentlyUp) {
            return; // already up
        }
        currentlyUp = true;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            animateImgMarkerUp();
        } else {
            BackgroundExecutor.executeOnMainThread(this::animateImgMarkerUp);
        }
    }


    private LatLng evaluateLatLng(float fraction, LatLng start, LatLng end) {

        return interpolate(fraction, start, end);
    }


    /**
     * Frames the trip. The two ends are pickup and destination, with the taxi standing in for
     * whichever end is missing. A point mirrored below the lower end is then added, so the trip
     * sits in the upper half of the framed area.
     */
    private void fitZoomMap() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng pickupPoint = null;
        LatLng destPoint = null;
        if (mPickupMarker != null) {
            pickupPoint = mPickupMarker.getPosition();
        } else if (mTaxiMarker != null && mDestinationMarker != null) {
            pickupPoint = mTaxiMarker.getPosition();
        }
        if (mDestinationMarker != null) {
            destPoint = mDestinationMarker.getPosition();
        } else if (mTaxiMarker != null && mPickupMarker != null) {
            destPoint = mTaxiMarker.getPosition();
        }
        LatLng southwest = null;
        // Add a point mirrored south of the southern marker to extend the bounds
        if (destPoint != null && pickupPoint != null) {
            double theLat = pickupPoint.latitude;
            double theLng = pickupPoint.longitude;
            // Example: pickup latitude 10 and destination latitude 12 give 10 - (12 - 10) = 8, a
            // point as far below the lower end as the trip is tall. The longitude taken is the
            // larger of the two ends.
            if (pickupPoint.latitude < destPoint.latitude) {
                theLat = pickupPoint.latitude - (destPoint.latitude - pickupPoint.latitude);
            } else {
                theLat = destPoint.latitude - (pickupPoint.latitude - destPoint.latitude);
            }
            if (pickupPoint.longitude < destPoint.longitude) {
                theLng = destPoint.longitude;
            }
            southwest = new LatLng(theLat, theLng);
        }
        if (mPickupMarker != null) {
            builder.include(mPickupMarker.getPosition());
        }
        if (mDestinationMarker != null) {
            builder.include(mDestinationMarker.getPosition());
        }
        if (mTaxiMarker != null) {
            builder.include(mTaxiMarker.getPosition());
        }
        if (southwest != null) {
            builder.include(southwest);
        }
        LatLngBounds bounds = builder.build();
        // The width and height arguments size the area the bounds must fit into. A functional map
        // uses 75% by 80% of the screen and a passive one 75% by 25%, with no padding.
        if (mFunctionalMap) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels * 0.75), (int) (metrics.heightPixels * 0.8), 0));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels * 0.75), (int) (metrics.heightPixels * 0.25), 0));
        }
    }

    /**
     * Sets absolute scale 1 and full alpha, so the image returns to rest however far it was
     * lifted.
     */
    private void animateImgMarkerDown() {
        mImgMarker
                .animate()
                .scaleX(1)
                .scaleY(1)
                .alpha(1)
                .setDuration(150)
                .start();
    }

    public static MapFragment getInstance() {
        return new MapFragment();
    }

    /**
     * The scale change is relative: 0.5 is added to the current scale, so from rest the image
     * grows from 1 to 1.5 while fading to half alpha.
     */
    private void animateImgMarkerUp() {
        mImgMarker
                .animate()
                .scaleXBy(0.5f)
                .scaleYBy(0.5f)
                .alpha(0.5f)
                .setDuration(150)
                .start();
    }

    /**
     * Latitude is interpolated linearly. Longitude goes the shorter way around the globe: from 170
     * to -170 the difference -340 becomes +20, so fraction 0.5 gives longitude 180 instead of 0.
     */
    private LatLng interpolate(float fraction, LatLng a, LatLng b) {

        if ((a == null) || (b == null))
            return null;

        double lat = a.latitude + fraction * (b.latitude - a.latitude);

        double dlng = b.longitude - a.longitude;

        if (Math.abs(dlng) > 180.0) dlng -= Math.signum(dlng) * 360.0;

        double lng = a.longitude + fraction * dlng;

        return new LatLng(lat, lng);
    }

    /**
     * Cleared when the taxi markers are removed and set when taxi drawing is first started from
     * the sticky settings event.
     */
    private boolean mIsLooping;

    private void hideTaxisOnMap() {
        setTaxisOnMap(false);
    }

    public void setTaxisOnMap(boolean loop) {

    }

    /**
     * Callback on first response of the map.
     *
     * @param savedInstanceState bundle to restore the markers from.
     * @param map                the loaded map.
     */
    private void onMapReady(final Bundle savedInstanceState, GoogleMap map) {
        // GoogleMap.clear removes every overlay, so any marker objects kept from before are stale.
        // The code reads their positions, nulls each field so that addMarker will create the
        // marker again, and then re-adds them.
        if (map != null && getActivity() != null) {
            mMap = map;
            mMap.clear();
            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.max_zoom_level, typedValue, true);
            mMap.setMaxZoomPreference(typedValue.getFloat());
            // Users cannot zoom out further than level 5. The upper limit comes from the
            // max_zoom_level resource.
            mMap.setMinZoomPreference(5);
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (mFunctionalMap) {
                setButtonLocation();

                // The my-location layer is turned on only when both location permissions are
                // granted.
                if (ContextCompat
                        .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat
                        .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
            }
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            mMap.setOnCameraIdleListener(this);

            mMap.setOnMapClickListener(latLng -> {
                EventBus.getDefault().post(new SearchClearFocusEvent());
            });

            // Returning true consumes marker taps, so the map does not open info windows or
            // re-centre on a tapped marker.
            mMap.setOnMarkerClickListener(marker -> true);
        } else if (map == null) {
            showMessage(getString("failed_to_load_map"));
            return;
        }

        if (mPickupMarker != null) {
            LatLng markerLatLng = mPickupMarker.getPosition();
            mPickupMarker = null;
            addMarker(markerLatLng, true);
        }
        if (mDestinationMarker != null) {
            LatLng markerLatLng = mDestinationMarker.getPosition();
            mDestinationMarker = null;
            addMarker(markerLatLng, false);
        }
        // A marker list passed in the arguments must hold at least two entries, read as pickup at
        // index 0 and destination at index 1.
        if (getArguments() != null) {
            if (getArguments().getSerializable(getString(R.string.bundle_marker_list)) != null) {
                ArrayList<LatLng> latLngs = (ArrayList<LatLng>) getArguments().getSerializable(getString(R.string.bundle_marker_list));
                addMarker(latLngs.get(0), true);
                addMarker(latLngs.get(1), false);
            }
        }

        // A saved list is read as pickup, destination and taxi at indices 0 to 2. Each slot may
        // be null, but the list must hold three entries; onSaveInstanceState stores none, so the
        // state of a recreated map may hold no list.
        if (savedInstanceState != null && getActivity() != null
                && savedInstanceState.getSerializable(getString(R.string.bundle_marker_list)) != null) {
            ArrayList<LatLng> latLngs = (ArrayList<LatLng>) savedInstanceState.getSerializable(getString(R.string.bundle_marker_list));
            if (latLngs.get(0) != null) {
                addMarker(latLngs.get(0), true);
            }

            if (latLngs.get(1) != null) {
                addMarker(latLngs.get(1), false);
            }
            if (latLngs.get(2) != null) {
                addMarkerTaxi(new LatLng(latLngs.get(2).latitude, latLngs.get(2).longitude));
            }
        }

        // With no markers to frame, the camera goes to the last known position, if any, at the
        // standard zoom.
        if (mPickupMarker == null && mDestinationMarker == null && mTaxiMarker == null) {
            if (currentLatLng != null) {
                TypedValue typedValue = new TypedValue();
                getResources().getValue(R.dimen.zoom_level, typedValue, true);

                CameraUpdate mapUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng, typedValue.getFloat());
                mMap.animateCamera(mapUpdate, 500, null);
            }
        }

        // Either starts a directions request for the restored pair or redraws the stored
        // polylines.
        addRoute();
    }

    /**
     * Called by the root layout's dragging listener, so the picker lifts as soon as a finger drag
     * starts rather than waiting for the poller.
     */
    private void onDraggingChanged(boolean isDragging) {

        // update marker ui
        if (isDragging) {
            animateMarkerUp();
        } else {
            animateMarkerDown();
        }
    }

    /**
     * Runs on a background thread, because Geocoder does blocking I/O. The address is stamped with
     * the exact centre coordinates instead of the geocoder's own position.
     */
    private void resolveCurrentAddress() {
        Address address = getAddress(currentLatLng);
        if (address != null) {
            address.setLatitude(currentLatLng.latitude);
            address.setLongitude(currentLatLng.longitude);
            EventBus.getDefault().post(new OrderAddressEvent(address));
        } else if (!mMapSetup) {
            mMapSetup = false;
            BackgroundExecutor.executeOnMainThread(this::showNoAddressFound);
        }
    }

    private void updateAddressFromCamera() {
        // Skipped while the user is still dragging; a later camera idle brings the lookup back.
        if (mRootView != null && !((InterceptingRelativeLayout) mRootView).isDragging) {
            BackgroundExecutor.executeOnBackground(this::resolveCurrentAddress);
        }
    }

    /**
     * Set My Location button position.
     */
    private void setButtonLocation() {
        View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // position near the bottom of the map
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // The top margin is the map's measured height minus 50 dp, which places the button near
        // the bottom. The measured height is 0 before the first layout pass.
        rlp.setMargins(0, mMapView.getMeasuredHeight() - Utils.dpToPx(50), 180, 0);
        locationButton.requestLayout();
    }

    /**
     * A permission request is made only when both location permissions are missing. Otherwise a
     * single current-location request at balanced power accuracy delivers its result to
     * onLocationReceived.
     */
    private void setCurrentLocation() {
        retry = this::retryLocation;
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (ContextCompat
                    .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ContextCompat
                    .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(mPermissions, REQUEST_LOCATION_PERMISSION);
            } else {
                Utils.getLocationService()
                        .getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null)
                        .addOnSuccessListener(this::onLocationReceived);
            }
        } else {
            // With no live activity, the whole call is retried after one second.
            BackgroundExecutor.executeOnMainThread(retry, 1000L);
        }
    }

    private void showNoAddressFound() {
        showMessage(getString("no_address_found"));
    }

    /**
     * Lifts the picker before flying to the position. The empty callbacks leave lowering it to the
     * poller once the camera stops.
     */
    private void moveCameraToLocation(LatLng position, TypedValue typedValue) {
        CameraUpdate locationCam = CameraUpdateFactory.newLatLngZoom(position, typedValue.getFloat());
        animateMarkerUp();
        mMap.animateCamera(locationCam, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

            }
        });
    }


    /**
     * Runs on a background thread and forward-geocodes the event's text location, which also
     * updates currentLatLng. If the search finds nothing, the camera stays where it is and no
     * event is posted.
     */
    private void searchAddressForEvent(MapCameraEvent mapCameraEvent, TypedValue typedValue) {
        Address address = getAddress(mapCameraEvent.mLocation);
        if (address != null) {
            LatLng position = new LatLng(address.getLatitude(), address.getLongitude());

            // Set before the camera move is posted, so the idle that follows the fly-to does not
            // geocode again.
            mDidJustSearch = true;
            BackgroundExecutor.executeOnMainThread(() -> moveCameraToLocation(position, typedValue));
            EventBus.getDefault().post(new OrderAddressEvent(address));
        }
    }

    /**
     * Requires the map to be ready, because mMap is used directly. Once either marker exists, the
     * centre picker is hidden; a functional map asks for a route, and the camera frames both ends
     * when both markers exist.
     */
    public void addMarker(LatLng latLng, boolean isPickupLocation) {
        MarkerOptions marker = new MarkerOptions();
        marker.draggable(false);
        marker.position(latLng);
        if (isPickupLocation && mPickupMarker == null) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
            mPickupMarker = mMap.addMarker(marker);

        } else if (!isPickupLocation && mDestinationMarker == null) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));
            mDestinationMarker = mMap.addMarker(marker);
        }
        if (!(mPickupMarker == null && mDestinationMarker == null)) {
            // hide the location picker image
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);

            if (mFunctionalMap) {
                addRoute();
            }

            if (!(mPickupMarker == null || mDestinationMarker == null)) {
                fitZoomMap();
            }
        }
    }

    /**
     * The first call creates the taxi marker. Later calls slide it to the new position over one
     * second, and the camera is reframed on each update while a pickup or destination marker
     * exists.
     */
    public void addMarkerTaxi(LatLng latLng) {
        MarkerOptions marker = new MarkerOptions();
        marker.draggable(false);
        marker.position(latLng);
        if (mTaxiMarker == null && mMap != null) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
            mTaxiMarker = mMap.addMarker(marker);
        } else {
            animateMarker(mTaxiMarker, latLng);
        }
        if (mTaxiMarker != null && !(mPickupMarker == null && mDestinationMarker == null)) {
            // hide the location picker image
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);

            fitZoomMap();
        }
    }

    /**
     * With no stored polylines it asks for directions once. isGettingDirections blocks duplicate
     * requests until AddPolyLineEvent or removeRoute resets it. With stored polylines it redraws
     * each one in full in place of the stored one, so removeRoute removes what is drawn.
     */
    public void addRoute() {
        if (mPolyLineList == null || (mPolyLineList != null && mPolyLineList.size() <= 0)) {
            if (mPickupMarker != null && mDestinationMarker != null && !isGettingDirections) {
                isGettingDirections = true;
                new GetDirection(getActivity(), mPickupMarker.getPosition(), mDestinationMarker.getPosition()).execute();
            }
        } else if (mPolyLineList != null) {
            for (int i = 0; i < mPolyLineList.size(); i++) {
                Polyline polyLine = mPolyLineList.get(i);
                // A fresh polyline is drawn from the old one's points with the configured width
                // and colour. The old polyline is removed afterwards, so the route never
                // disappears in between.
                mPolyLineList.set(i, mMap.addPolyline(new PolylineOptions()
                        .addAll(polyLine.getPoints())
                        .width(getActivity().getResources().getInteger(R.integer.route_line_width))
                        .color(ContextCompat.getColor(getActivity(), R.color.route_color))
                        .geodesic(true)));
                polyLine.remove();
            }
        }
    }

    /**
     * Forward geocoding of free text that keeps only the first match and moves currentLatLng to
     * it. It returns null when there is no match, when the lookup throws IOException, or when a
     * NullPointerException occurs.
     */
    public Address getAddress(String address) {
        try {
            List<Address> addressesList = mGeocoder.getFromLocationName(address, 1);
            if (addressesList.size() > 0) {
                Address first = addressesList.get(0);
                currentLatLng = new LatLng(first.getLatitude(), first.getLongitude());
                return first;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return null;
    }

    /**
     * Projects the bottom-left and top-right corners of the full display, not of this view, to
     * coordinates. It returns null before the map or the display metrics exist.
     */
    public LatLngBounds getBounds() {
        if (mMap != null && metrics != null) {
            LatLng southWest = mMap.getProjection().fromScreenLocation(
                    new Point(0, metrics.heightPixels));
            LatLng northEast = mMap.getProjection().fromScreenLocation(
                    new Point(metrics.widthPixels, 0));
            return new LatLngBounds(southWest, northEast);
        } else {
            return null;
        }
    }

    public Object getMap() {
        return mMap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The display metrics are captured once and reused by fitZoomMap and getBounds. The map
        // callback gets the saved state so that markers can be restored from it.
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

            if (metrics == null) {
                metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }
            mMapView.getMapAsync(map -> onMapReady(savedInstanceState, map));
            ((InterceptingRelativeLayout) mRootView).setDraggingListener(MapFragment.this::onDraggingChanged);
        }
    }

    @Override
    public void onCameraIdle() {
        if (!mDidJustSearch && mImgMarker.getVisibility() == View.VISIBLE) {
            if (mHandler == null) {
                mHandler = new Handler();
            }

            Point point = new Point();
            // The geocoded point is the centre of the root view, which is where the picker image
            // sits.
            point.set(mRootView.getWidth() / 2, mRootView.getHeight() / 2);
            currentLatLng = mMap.getProjection().fromScreenLocation(point);

            mHandler.removeCallbacks(mCamerachangeRunnable);
            mCamerachangeRunnable = this::updateAddressFromCamera;
            mHandler.postDelayed(mCamerachangeRunnable, 250);
        }
        mDidJustSearch = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGeocoder = new Geocoder(getActivity(), new Locale(Locale.getDefault().getLanguage()));
        TypedValue typedValue = new TypedValue();
        mEtaUpdate = 0;
        mPolyLineList = new ArrayList<>();
        if (getArguments() != null && !getArguments().getBoolean("functionalMap")) {

            mFunctionalMap = getArguments().getBoolean("functionalMap");
            Log.d("map", "arguments: functionalmap " + mFunctionalMap);
        } else {
            mFunctionalMap = true;
        }
        // When there are no arguments, mFunctionalMap is true, so the check short-circuits before
        // getArguments() is read. A passive map fetches the location only when setLocation is
        // true.
        if (mFunctionalMap || getArguments().getBoolean("setLocation", false)) {
            setCurrentLocation();
            mMapSetup = true;
        }

        mTaxis = new HashMap<>();

        mDontDrawTaxis = false;
    }

    /**
     * Taxi markers keyed by id, emptied when a settings event asks for taxi removal.
     */
    private HashMap<String, Marker> mTaxis;

    private boolean mDontDrawTaxis;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // MapView requires the host to forward lifecycle calls, starting with onCreate here and
        // continuing in onResume, onPause, onLowMemory and onDestroy.
        mRootView = (ViewGroup) inflater.inflate(R.layout.mapfragment_layout, container, false);
        mMapView = mRootView.findViewById(R.id.map_container);
        mMapView.onCreate(savedInstanceState);
        mImgMarker = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.location_marker);
        // The special picker drawable is used only on a functional map whose parent is a
        // MainFragment.
        if (mFunctionalMap && getParentFragment() instanceof MainFragment) {
            mImgMarker.setImageResource(R.drawable.ic_location_picker);
        }

        mImgMarkerShadow = mRootView.findViewById(R.id.location_marker_shadow);
        mImgMarkerShadow.setScaleX(SHADOW_SCALE);
        mImgMarkerShadow.setScaleY(SHADOW_SCALE);
        mImgMarkerShadow.setAlpha(1f);

        if (!mFunctionalMap) {
            // hide the location picker when the map is not functional
            mImgMarker.setVisibility(View.GONE);
            mImgMarkerShadow.setVisibility(View.GONE);
        }


        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRootView = null;
        mImgMarker = null;
        if (mTaxiRunnable != null) {
            BackgroundExecutor.cancel(mTaxiRunnable);
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(MapCameraEvent event) {
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.zoom_level, typedValue, true);
        LatLng position = event.mLatLng;
        if (position == null) {
            BackgroundExecutor.executeOnBackground(() -> searchAddressForEvent(event, typedValue));
        }
        if (position != null) {
            mDidJustSearch = true;
            currentLatLng = position;
            CameraUpdate mapUpdate = CameraUpdateFactory.newLatLngZoom(position, typedValue.getFloat());
            animateMarkerUp();
            mMap.animateCamera(mapUpdate, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    animateMarkerDown();
                }

                @Override
                public void onFinish() {
                    animateMarkerDown();
                }
            });
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mMapView != null) {
            mMapView.onPause();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mCamerachangeRunnable);
        }
        removeRoute();
        mMapChangeChecker = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackgroundExecutor.cancel(retry);
                    BackgroundExecutor.executeOnMainThread(retry);
                } else {
                    Application.setPrefBoolean(R.string.shared_pref_location, false);
                }
        }
    }

    private Runnable mTaxiRunnable;

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMapChangeChecker = new MapChangeChecker();
            BackgroundExecutor.executeOnMainThread(mMapChangeChecker, 10L);
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (mMapView != null) {
            mMapView.onResume();
            BackgroundExecutor.executeOnMainThread(this::zoomToPickupMarker, 125);
        }
    }

    /**
     * On a functional map, the camera zooms to the marker being removed before it disappears. The
     * picker reappears once fewer than two markers remain, and the route is always cleared.
     */
    public void removeMarker(boolean isPickupLocation) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (isPickupLocation) {
                if (mFunctionalMap && mPickupMarker != null) {
                    TypedValue typedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, typedValue, true);
                    CameraUpdate mapUpdate = CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), typedValue.getFloat());

                    mMap.animateCamera(mapUpdate, 250, null);
                }
                if (mPickupMarker != null) {
                    mPickupMarker.remove();
                }
                mPickupMarker = null;
            } else {
                if (mFunctionalMap && mDestinationMarker != null) {
                    TypedValue typedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, typedValue, true);
                    CameraUpdate mapUpdate = CameraUpdateFactory.newLatLngZoom(mDestinationMarker.getPosition(), typedValue.getFloat());

                    mMap.animateCamera(mapUpdate, 250, null);
                }
                if (mDestinationMarker != null) {
                    mDestinationMarker.remove();
                }
                mDestinationMarker = null;
            }

            if (!(mDestinationMarker != null && mPickupMarker != null)) {
                if (mImgMarker.getVisibility() != View.VISIBLE) {
                    if (mFunctionalMap) {
                        mImgMarker.setVisibility(View.VISIBLE);
                        mImgMarkerShadow.setVisibility(View.VISIBLE);
                    }
                }
            }
            removeRoute();
        }
    }

    public void removeMarkerTaxi() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mTaxiMarker != null) {
                mTaxiMarker.remove();
                mTaxiMarker = null;
            }
        }
    }

    /**
     * Walking backwards lets each polyline be removed from the map and from the list by index
     * without shifting entries not yet visited.
     */
    public void removeRoute() {
        if (mPolyLineList != null) {
            for (int i = mPolyLineList.size() - 1; i >= 0; i--) {
                mPolyLineList.get(i).remove();
                mPolyLineList.remove(i);
            }
            isGettingDirections = false;
        }
    }



    /**
     * Get Address formatted from lat lng.
     *
     * @param location LatLng
     * @return Address formatted
     */
    public Address getAddress(LatLng location) {
        // currentLatLng is updated before the lookup, so it moves even when geocoding fails.
        currentLatLng = location;
        try {
            // parse the returned list to an address
            List<Address> addresses = mGeocoder.getFromLocation(location.latitude, location.longitude,
                    1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                // A first result failing this check shows a toast (on the main thread, as this
                // runs on a worker too) and yields null. An empty result list or a failed lookup
                // yields null without a toast.
                if (address.hasLatitude() && address.hasLongitude()
                        && (address.getLocality() != null && address.getLocality().isEmpty()
                        || address.getSubLocality() != null && address.getSubLocality().isEmpty()
                        || address.getAddressLine(0) != null)) {
                    return address;
                }
                BackgroundExecutor.executeOnMainThread(() -> Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show());
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return null;
    }

    /**
     * Add marker.
     *
     * @param addMarkerEvent {@link AddMarkerEvent}.
     */
    @Subscribe
    public void onEvent(AddMarkerEvent addMarkerEvent) {
        addMarker(addMarkerEvent.latLng, addMarkerEvent.mIsPickupLocation);
    }

    @Subscribe
    public void onEvent(RemoveMarkerEvent removeMarkerEvent) {
        removeMarker(removeMarkerEvent.mPickupLocation);
    }

    @Subscribe
    public void onEvent(AddPolyLineEvent addPolyLineEvent) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The directions request is over. Polylines are added only while the map exists;
            // without a map, the new list stays empty.
            isGettingDirections = false;
        }
        mPolyLineList = new ArrayList<>();
        for (PolylineOptions polylineOptions : addPolyLineEvent.mLineList) {
            if (mMap != null) {
                Polyline polyline = mMap.addPolyline(polylineOptions);
                mPolyLineList.add(polyline);
            }
        }
    }

    @Subscribe
    public void onEvent(SetMarkerImgEvent setMarkerImgEvent) {
        // A resource id only swaps the picture and leaves visibility alone. Without one,
        // hideMarker hides or shows the picker together with its shadow.
        if (setMarkerImgEvent.resId != null) {
            mImgMarker.setImageResource(setMarkerImgEvent.resId);
        } else {
            if (setMarkerImgEvent.hideMarker) {
                mImgMarker.setVisibility(View.INVISIBLE);
                mImgMarkerShadow.setVisibility(View.INVISIBLE);
            } else if (!setMarkerImgEvent.hideMarker) {
                mImgMarker.setVisibility(View.VISIBLE);
                mImgMarkerShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe
    public void onEvent(SetMyLocationEvent setMyLocationEvent) {
        setCurrentLocation();
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true)
    public void onEvent(EventMapTaxiSettings eventMapTaxiSettings) {
        if (eventMapTaxiSettings.dontDraw()) {
            mDontDrawTaxis = true;
        } else if (eventMapTaxiSettings.removetaxis()) {
            mDontDrawTaxis = true;
            mIsLooping = false;
            // The keys are copied into an array first, so that markers can be removed from the map
            // while entries are deleted.
            String[] taxiIds = new String[mTaxis.size()];
            mTaxis.keySet().toArray(taxiIds);
            for (int i = mTaxis.size() - 1; i >= 0; i--) {
                mTaxis.get(taxiIds[i]).remove();
                mTaxis.remove(taxiIds[i]);
            }
        } else if (mDontDrawTaxis || mIsLooping) {
            mDontDrawTaxis = false;
            setTaxisOnMap(true);
        } else {
            mDontDrawTaxis = false;
            mIsLooping = true;
            setTaxisOnMap(false);
        }
        EventBus.getDefault().removeStickyEvent(eventMapTaxiSettings);
    }
}
