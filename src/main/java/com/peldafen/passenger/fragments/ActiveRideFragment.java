/*
 * Shows a taxi ride that is in progress. It hosts a map child fragment and a ride-data child
 * fragment, and it polls the backend for the ride's active data. onCreate takes the Ride from the
 * arguments and adds both child fragments. onActivityCreated renders the ride once and builds the
 * poller, and onResume starts the poller. Each poll response merges the driver, vehicle and status
 * into mRide and calls setStatus. setStatus posts a RideDataEvent and turns the status into a
 * toolbar title, a "requested" overlay with a spinning ring, and map markers. All delayed work
 * goes through BackgroundExecutor and is cancelled in onPause, onDestroy and on CancelPollerEvent.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.RideDataEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActiveRideFragment extends BaseFragment {
    private Ride mRide;
    private Driver mDriver;
    private Vehicle mVehicle;
    private MapFragment mMapFragment;
    private RideDataFragment mDataFragment;
    private ViewGroup mRootView;
    private ViewGroup mRequestOverlay;
    private TextView mRequestedText;
    private MenuToolbar mMenuToolbar;
    private ImageView mRequestIconRing;
    /**
     * Created once, the first time setStatus sees "requested". It reschedules itself through
     * animateRequestIcon until mStopAnimating is set.
     */
    private Runnable animationRunnable;
    /**
     * Set only when the status becomes "failed". The ring loop then stops after its current turn.
     */
    private boolean mStopAnimating;
    /**
     * Built once in onActivityCreated and started from onResume. Each run schedules the next one
     * itself.
     */
    private Runnable mPoller;
    /**
     * Read from the bundle_menu_burger argument. When true, the toolbar keeps the hamburger even
     * if the activity back stack has entries.
     */
    private boolean backIsMenu;

    /**
     * A RateFragment in the data container is closed first by popping the child back stack.
     * Otherwise the activity back stack is popped, or, when it is empty, a CloseAppEvent asks for
     * the app to close.
     */
    public void backPressed() {

        FragmentManager childFragmentManager = getChildFragmentManager();
        if(childFragmentManager.findFragmentById(R.id.data_container) instanceof RateFragment) {
            childFragmentManager.popBackStack();
        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(fm.getBackStackEntryCount() > 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                EventBus.getDefault().post(new CloseAppEvent());
            }
        }
    }

    /**
     * Renders only when the activity is alive, a ride was supplied and the view exists. Before
     * onCreateView or after the view is destroyed, the call does nothing.
     */
    private void setRideData() {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if(mRide == null || getView() == null) {
            return;
        }
        setStatus();
    }

    /**
     * Two separate chains run here. The first handles the overlay for requested, failed and other
     * statuses. The second picks the title and map content. "requested" and "failed" match nothing
     * in the second chain, so the title set by the first chain stays.
     */
    private void setStatus() {
        if(getActivity() == null || getActivity().isFinishing() || mMapFragment == null) {
            return;
        }

        EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));

        if("requested".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_requested"));
            mRequestOverlay.setVisibility(View.VISIBLE);
            // The non-null runnable acts as a started flag, so repeated "requested" updates never
            // start a second animation loop.
            if(animationRunnable == null) {
                AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

                animationRunnable = () -> animateRequestIcon(interpolator);

                BackgroundExecutor.executeOnMainThread(animationRunnable);
            }
        } else if("failed".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_request_failed"));
            mRequestOverlay.setVisibility(View.VISIBLE);
            // A failed request keeps the overlay visible but switches it to the refused background
            // and the failure text.
            mRequestOverlay.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.refused_bg));
            ((TextView) mRequestOverlay.findViewById(R.id.requested_text)).setText(getString("text_request_failed"));
            mStopAnimating = true;
        } else {
            // Any other status hides the overlay once and drops the pending animation callback.
            if(mRequestOverlay.getVisibility() == View.VISIBLE) {
                mRequestOverlay.setVisibility(View.GONE);
                BackgroundExecutor.cancel(animationRunnable);
            }
        }

        // While the ride is pending or reserved, the departure marker, the destination marker and
        // the route are shown through addMarkers.
        if("processing".equalsIgnoreCase(mRide.getStatus()) || "matching".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_pending"));
            addMarkers();
        } else if("accepted".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_reservation"));
            addMarkers();
        } else if("active".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_underway"));
            if(mVehicle != null && mMapFragment.getMap() != null) {
                mMapFragment.removeMarker(false);
                mMapFragment.removeMarker(true);
                mMapFragment.removeRoute();
                mMapFragment.addMarker(new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude()), true);
                if(mVehicle.getGps() != null) {
                    mMapFragment.addMarkerTaxi(new LatLng(mVehicle.getGps().getLatitude(), mVehicle.getGps().getLongitude()));
                }
            }
        } else if("started".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_to_destination"));
            if(mVehicle != null && mMapFragment.getMap() != null) {
                mMapFragment.removeMarker(true);
                mMapFragment.removeMarker(false);
                mMapFragment.removeRoute();
                if(mRide.getDestination() != null && mRide.getDestination().getLongitude() != null && mRide.getDestination().getLatitude() != null) {
                    mMapFragment.addMarker(new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude()), false);
                }
                if(mVehicle.getGps() != null) {
                    mMapFragment.addMarkerTaxi(new LatLng(mVehicle.getGps().getLatitude(), mVehicle.getGps().getLongitude()));
                }
            }
        } else if("canceled".equalsIgnoreCase(mRide.getStatus())|| "canceled_passenger".equals(mRide.getStatus()) || "canceled_driver".equals(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_canceled"));
            mMapFragment.removeMarkerTaxi();
            BackgroundExecutor.cancel(null);
            addMarkers();
        } else if("completed".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_history"));
            mMapFragment.removeMarkerTaxi();
            BackgroundExecutor.cancel(null);
            // A completed ride without a destination is fetched again. addMarkers below draws what
            // is known right away, and it runs a second time once the destination has been merged.
            if(mRide.getDestination() == null) {
                // fetch the full ride to fill in the missing destination
                Backend.getDefault().get("rides", mRide.getId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the HTTP callback thread. Parsing and view work are
                        // posted to the main thread.
                        String responseString = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> handleDestinationResponse(responseString));
                    }

                    private void handleDestinationResponse(String response) {
                        Ride ride = Utils.fromJson(response, Ride.class);
                        // Only the destination is taken from the fetched ride. The event is then
                        // posted again so that listeners see the filled-in ride.
                        if(ride.getDestination() != null) {
                            mRide.setDestination(ride.getDestination());
                        }
                        EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));
                        addMarkers();
                    }
                });
            }
            addMarkers();
        }



    }

    /**
     * Each cycle turns the ring 360 degrees over 750 ms and schedules the next cycle 1500 ms after
     * this one starts. The ring therefore turns for 750 ms and rests for about 750 ms.
     */
    private void animateRequestIcon(AccelerateDecelerateInterpolator interpolator) {
        mRequestIconRing.animate().rotationBy(360).setDuration(750).setInterpolator(interpolator).start();
        if(!mStopAnimating) {
            BackgroundExecutor.executeOnMainThread(animationRunnable, 1500);
        }
    }

    /**
     * When the map is ready, markers are added for the departure and the destination if each has
     * both coordinates, and then the route is added.
     */
    private void addMarkers() {
        if(mMapFragment.getMap() != null && mRide != null) {
            if(mRide.getDeparture() != null && mRide.getDeparture().getLatitude() != null && mRide.getDeparture().getLongitude() != null) {
                LatLng origin = new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude());
                mMapFragment.addMarker(origin, true);
            }
            if(mRide.getDestination() != null && mRide.getDestination().getLatitude() != null && mRide.getDestination().getLongitude() != null) {
                LatLng destination = new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude());
                mMapFragment.addMarker(destination, false);
            }
            mMapFragment.addRoute();
        }
        // retry until the map is ready
        if(mMapFragment.getMap() == null) {
            // There is no retry limit. The call repeats every 500 ms for as long as getMap()
            // returns null.
            BackgroundExecutor.executeOnMainThread(this::addMarkers, 500);
        }

    }

    /**
     * Callers must set arguments before the fragment is added, because onCreate reads
     * getArguments() without a null check.
     */
    public static ActiveRideFragment getInstance() {
        return new ActiveRideFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ride is rendered once here. A view that is created again keeps the same poller,
        // because the poller is built only while mPoller is null.
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        setRideData();
        if(mPoller == null) {
            mPoller = new Runnable() {
                // Counts successful polls. On the seventh one (run > 6), the activity refreshes
                // its active count and the counter resets, which is about every 3.5 minutes at the
                // 30 s interval.
                int run = 0;
                // The current delay in milliseconds. A success resets it to mininterval, and each
                // failure doubles it up to maxinterval: 30000, 60000, 120000, 120000.
                int interval = 30000;
                int mininterval = 30000;
                int maxinterval = 2 * 60000;

                @Override
                public void run() {
                    Backend.getDefault().get("rides", mRide.getId(), "activeData", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The exception message may hold a JSON error. When it parses to
                            // nothing, showRequestError falls back to showing the raw exception.
                            APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                            BackgroundExecutor.executeOnMainThread(() -> showRequestError(apiError, e));
                            // Without an activity or a view, the poll is not rescheduled, so
                            // polling ends here until onResume restarts it.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            if (getView() == null) {
                                return;
                            }
                            // back off on failure, up to maxinterval
                            interval *= 2;
                            if(interval > maxinterval) {
                                interval = maxinterval;
                            }
                            BackgroundExecutor.executeOnBackground(mPoller, interval);
                        }


                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String responseString = response.body().string();
                            BackgroundExecutor.executeOnMainThread(() -> handleActiveData(responseString));
                        }

                        private void showRequestError(APIError apiError, IOException e) {
                            if (apiError != null) {
                                showError(apiError);
                            } else {
                                showError(e);
                            }

                        }

                        private void handleActiveData(String responseString) {
                            Ride ride = Utils.fromJson(responseString, Ride.class);
                            // A successful response resets the back-off, even when the fragment is
                            // no longer attached.
                            interval = mininterval;
                            run++;

                            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                                if(run > 6) {
                                    ((MainActivity)getActivity()).updateActiveCount();
                                    run = 0;
                                }
                                // Driver and vehicle are replaced whole and may become null. Only
                                // the status, foreign dispatch id and amount are copied into
                                // mRide, and its other fields keep their first values.
                                mDriver = ride.getDriver();
                                mVehicle = ride.getVehicle();
                                mRide.setStatus(ride.getStatus());
                                mRide.setForeignDispatchId(ride.getForeignDispatchId());
                                mRide.setAmount(ride.getAmount());


                                setStatus();
                                // Polling stops only for exactly "canceled" or "completed". Other
                                // statuses, including the suffixed cancel variants, keep being
                                // polled.
                                if(!"canceled".equals(mRide.getStatus())&& !"completed".equals(mRide.getStatus())) {
                                    BackgroundExecutor.executeOnBackground(mPoller, interval);
                                }
                            }


                            // Hides the loader shown in onActivityCreated after the first
                            // response. The check runs whether or not the fragment is still
                            // attached.
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }

                        }
                    });
                }
            };
            showLoader("loading");

        }
        BackgroundExecutor.executeOnMainThread(() -> updateToolbarMode(), 500);
    }

    /**
     * Shows a back arrow when the activity back stack has entries and the menu flag is off.
     * Otherwise it shows the hamburger.
     */
    private void updateToolbarMode() {
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0 && !backIsMenu) {
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
        } else {
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ride already held by this instance is kept. Otherwise it comes from the bundle_ride
        // argument.
        if(mRide == null) {
            if(getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
            }
        }

        mDataFragment = RideDataFragment.getInstance();
        Bundle bundle = new Bundle();
        if(mRide != null) {
            bundle.putSerializable(getString(R.string.bundle_ride), mRide);
        }
        // On a first creation the driver and vehicle are still null. They reach the data fragment
        // only when this instance already knows them, and later through RideDataEvent.
        if(mDriver != null) {
            bundle.putSerializable(getString(R.string.bundle_driver), mDriver);
        }
        if(mVehicle != null) {
            bundle.putSerializable(getString(R.string.bundle_vehicle), mVehicle);
        }
        mDataFragment.setArguments(bundle);
        backIsMenu = getArguments().getBoolean(getString(R.string.bundle_menu_burger), false);



        mMapFragment = MapFragment.getInstance();
        Bundle bundleMap = new Bundle();
        // The map is created with functionalMap set to false.
        bundleMap.putBoolean("functionalMap", false);
        mMapFragment.setArguments(bundleMap);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.map_container, mMapFragment);
        transaction.replace(R.id.data_container, mDataFragment);
        transaction.commit();
        EventBus.getDefault().register(this);
        EventMapTaxiSettings event = new EventMapTaxiSettings();
        event.setDontDraw(true);
        // Being sticky, this settings event also reaches map subscribers that register after it is
        // posted.
        EventBus.getDefault().postSticky(event);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_active_ride, container, false);
        mRequestOverlay = mRootView.findViewById(R.id.requested_overlay);
        mRequestIconRing = mRootView.findViewById(R.id.requested_icon_ring);
        // The toolbar id comes from a different R class than the rest of the layout.
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mRequestedText = mRootView.findViewById(R.id.requested_text);
        mRequestedText.setText(getString("taxi_requested_info"));
        return mRootView;
    }

    /**
     * Scheduled work is cancelled on both sides of unregistering, and the root view reference is
     * dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BackgroundExecutor.cancel(null);
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BackgroundExecutor.cancel(null);

        mRootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        BackgroundExecutor.cancel(null);
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The poller exists by this point, because onActivityCreated runs before onResume. Pending
        // work is cleared first, and then one poll runs at once.
        if(mPoller != null) {
            BackgroundExecutor.cancel(null);
            BackgroundExecutor.executeOnBackground(mPoller);
        }
    }

    /**
     * Lets other components stop the polling from outside through the event bus.
     */
    @Subscribe
    public void onEvent(CancelPollerEvent event) {
        BackgroundExecutor.cancel(null);
    }

    /**
     * A single fetch that does not reschedule itself or touch the poller's interval or counter. It
     * merges only the driver, vehicle and status, and it renders without checking that the view
     * exists; setStatus itself checks only the activity and map fragment.
     */
    public void upDateData() {
        Backend.getDefault().get("rides", mRide.getId(), "activeData", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                if (isLoaderShowing("loading")) {
                    hideLoader("loading");
                }
                BackgroundExecutor.executeOnMainThread(() -> showRequestError(apiError, e));
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> handleActiveData(responseString));
            }

            private void showRequestError(APIError apiError, IOException e) {
                if (apiError != null) {
                    showError(apiError);
                } else {
                    showError(e);
                }

            }

            private void handleActiveData(String responseString) {
                Ride ride = Utils.fromJson(responseString, Ride.class);

                if (getActivity() != null && !getActivity().isFinishing()) {
                    mDriver = ride.getDriver();
                    mVehicle = ride.getVehicle();
                    mRide.setStatus(ride.getStatus());
                    setStatus();
                }
                if(isLoaderShowing("loading")) {
                    hideLoader("loading");
                }
            }


        });
    }
}
