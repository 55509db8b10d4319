/*
 * Shows a ride's status, driver and vehicle. They are filled first from the serialized arguments
 * and then from sticky RideDataEvents that arrive while the fragment is started. setRideData
 * writes the views only once the view exists and a ride is known, so onViewCreated and onEvent
 * both call it, and whichever runs last fills the panel. The rate button first asks the backend
 * for this ride's rating. It then opens RateFragment, adding that rating's id, score and comment
 * when one exists.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.RideDataEvent;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The ride panel of ActiveRideFragment: the ride's status, its driver and vehicle, kept up to date
 * by RideDataEvent. A completed ride offers to rate it, which opens RateFragment in the panel's
 * place.
 */
public class RideDataFragment extends BaseFragment {
    /**
     * Each RideDataEvent replaces all three, so an event with a null driver or vehicle empties
     * that line.
     */
    private Ride mRide;
    private Driver mDriver;
    private Vehicle mVehicle;
    /**
     * These views are bound in onCreateView. setRideData checks getView first because they are
     * still null before then.
     */
    private TextView mStatus;
    private TextView mDriverName;
    private TextView mVehicleText;
    private Button mRate;

    public static RideDataFragment getInstance() {
        return new RideDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them the panel stays empty until a RideDataEvent
        // arrives.
        if (getArguments() != null) {
            mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
            mDriver = (Driver) getArguments().getSerializable(getString(R.string.bundle_driver));
            mVehicle = (Vehicle) getArguments().getSerializable(getString(R.string.bundle_vehicle));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ride_data, container, false);
        mStatus = rootView.findViewById(R.id.ride_data_status);
        mDriverName = rootView.findViewById(R.id.ride_data_driver);
        mVehicleText = rootView.findViewById(R.id.ride_data_vehicle);
        mRate = rootView.findViewById(R.id.ride_data_rate);
        mRate.setText(getString("rate_title"));
        mRate.setOnClickListener(this::openRating);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRideData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky subscriber gets the last posted RideDataEvent at once when it registers. A ride
        // posted before this panel started still shows.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering here stops events from writing to a stopped fragment's views. The sticky
        // event is delivered again at the next onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RideDataEvent event) {
        mRide = event.getRide();
        mDriver = event.getDriver();
        mVehicle = event.getVehicle();
        setRideData();
    }

    private void setRideData() {
        if (getView() == null || mRide == null) return;
        // The string key is built from the raw status. For example, status "completed" reads the
        // string "status_completed".
        mStatus.setText(getString("status_" + mRide.getStatus()));
        // A missing driver or vehicle leaves its line as empty text rather than hiding it.
        mDriverName.setText(mDriver == null ? "" : getString("driver") + ": " + mDriver.getFname() + " " + mDriver.getLname());
        mVehicleText.setText(mVehicle == null ? "" : getString("vehicle") + ": " + mVehicle.getBrand() + " " + mVehicle.getLicensePlate());
        // Rating is offered only for a completed ride, and the status is compared ignoring case.
        mRate.setVisibility("completed".equalsIgnoreCase(mRide.getStatus()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the rating of this ride in the panel's place; back returns here. A ride rated before
     * opens its rating to be updated.
     */
    private void openRating(View view) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add("filter");
        ArrayList<String> values = new ArrayList<>();
        // The query is sent as the filter parameter. For a ride with id r1 it reads
        // {"where":{"rideId":"r1"}}.
        values.add(String.format("{\"where\":{\"rideId\":\"%s\"}}", mRide.getId()));
        Backend.getDefault().get("ratings", keys, values, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException message may carry the backend's error JSON. If showError finds
                // nothing to show, the exception itself is shown.
                APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (showError(apiError) == null) showError(e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on the OkHttp callback thread. The body is parsed here, and only the
                // UI step moves to the main thread.
                ArrayList<Rating> ratings = Utils.fromJson(response.body().string(), new TypeToken<ArrayList<Rating>>() {
                }.getType());
                // An empty or unparsable answer opens a new rating. Otherwise the first match is
                // opened for update.
                BackgroundExecutor.executeOnMainThread(() -> showRating(ratings == null || ratings.isEmpty() ? null : ratings.get(0)));
            }
        });
    }

    private void showRating(Rating rating) {
        // The answer can arrive after the panel's view is gone, and then nothing opens.
        if (getView() == null) return;
        RateFragment fragment = RateFragment.getInstance();
        Bundle args = new Bundle();
        args.putSerializable(getString(R.string.bundle_ride), mRide);
        if (mDriver != null) {
            args.putSerializable(getString(R.string.bundle_driver), mDriver);
        }
        if (rating != null) {
            args.putBoolean(getString(R.string.rating_update), true);
            args.putString(getString(R.string.rating_id), rating.getId());
            // A missing score is passed as 0.
            args.putInt(getString(R.string.rating_amount), rating.getScore() == null ? 0 : rating.getScore().intValue());
            args.putString(getString(R.string.rating_note), rating.getComment());
        }
        fragment.setArguments(args);
        // The four animlist entries are the enter, exit, pop-enter and pop-exit animations.
        // Replacing data_container in the parent's manager puts RateFragment where this panel was.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                .replace(R.id.data_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
