/*
 * Lets the passenger score a ride from one to five stars with an optional note, saving it either
 * as a new rating or as an update to an existing one. onCreate creates the working Rating,
 * onCreateView binds the views and listeners, and onActivityCreated fills them from the arguments:
 * ride, driver, note, update flag, rating id and initial stars. On submit, a fresh Rating holding
 * the note and the bar score is sent by POST with the ride id, or by PATCH with the stored rating
 * id. After a save, dismissing the confirmation posts a sticky BACK navigation event and a
 * RideRateEvent for the ride.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.RideRateEvent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class RateFragment extends BaseFragment {

    private ViewGroup mRootView;
    private ViewGroup mButton;
    private TextView mDriverName;
    /**
     * Working rating: it takes its id from the arguments and its score from the bar listener, and
     * is replaced by the server's rating after a save.
     */
    private Rating mRating;
    private AppCompatEditText mNote;
    private TextView mRateTitle;
    private Ride mRide;
    private AppCompatRatingBar mRatingBar;
    /**
     * true sends a PATCH to the existing rating id; false POSTs a new rating for mRide.
     */
    private boolean mUpdateRating;

    public RateFragment() {

    }

    /**
     * The note is trimmed, so a note of only spaces is sent as an empty comment.
     */
    private void submitRating(View view) {
        final Rating ratingObj = new Rating();
        ratingObj.setComment(mNote.getText().toString().trim());

        // The no-rating dialog appears only when mRating has no score and the bar is empty or
        // below one star; otherwise the bar value is sent.
        if (Utils.isNull(mRating.getScore()) && (Utils.isNull(mRatingBar.getRating()) || mRatingBar.getRating() < 1)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString("no_rating_title"))
                    .setMessage(getString("no_rating_msg"))
                    .setPositiveButton(getString("ok"), null)
                    .show();
        } else {
            // The float bar value is truncated, so 3.5 stars is sent as 3.
            ratingObj.setScore((int) mRatingBar.getRating());
            showLoader("loading");

            if (mUpdateRating) {
                // The body carries only the comment and the score; the rating id is passed as a
                // separate argument.
                Backend.getDefault().patch("ratings", ratingObj, mRating.getId(), new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // The error body arrives in the exception message; when it does not parse
                        // to an APIError, the raw exception is shown instead.
                        APIError errResponse = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(() -> showRatingError(errResponse, e));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the callback thread; only parsing and UI work run on
                        // the main thread.
                        String message = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> onRatingSaved(message));
                    }

                    private void showRatingError(APIError errResponse, IOException e) {
                        hideLoader("loading");
                        if (errResponse != null) {
                            showError(errResponse);
                        } else {
                            showError(e);
                        }
                    }

                    private void onRatingSaved(String message) {
                        // The stored rating is replaced by the server's version before the dialog
                        // appears.
                        mRating = Utils.fromJson(message, Rating.class);
                        hideLoader("loading");
                        // The user may have left the screen before the answer came.
                        if (getActivity() == null) return;
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        builder.setNeutralButton(android.R.string.ok, null);
                        builder.setMessage(getString("rating_updated"));
                        // Navigation waits until the dialog is dismissed, whether by OK or in any
                        // other way.
                        builder.setOnDismissListener((dialog) -> navigateBackAfterRating(dialog));
                        builder.show();
                    }

                    private void navigateBackAfterRating(DialogInterface dialog) {
                        // Posted sticky so receivers get them even if they register later; BACK
                        // leaves this screen and RideRateEvent names the rated ride.
                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
                        EventBus.getDefault().postSticky(new RideRateEvent(mRide.getId()));
                    }
                });
            } else {
                // A new rating needs the ride id, whereas the update path uses the rating id
                // instead.
                ratingObj.setRideId(mRide.getId());
                Backend.getDefault().post("ratings", ratingObj, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        final APIError errResponse = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(() -> showRatingError(errResponse, e));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String message = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> onRatingSaved(message));
                    }

                    private void showRatingError(APIError errResponse, IOException e) {
                        hideLoader("loading");
                        if (errResponse != null) {
                            showError(errResponse);
                        } else {
                            showError(e);
                        }
                    }

                    private void onRatingSaved(String message) {
                        mRating = Utils.fromJson(message, Rating.class);
                        hideLoader("loading");
                        // The user may have left the screen before the answer came.
                        if (getActivity() == null) return;
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        builder.setNeutralButton(android.R.string.ok, null);
                        builder.setMessage(getString("rating_send"));
                        builder.setOnDismissListener((dialog) -> navigateBackAfterRating(dialog));
                        builder.show();
                    }

                    private void navigateBackAfterRating(DialogInterface dialog) {
                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
                        EventBus.getDefault().postSticky(new RideRateEvent(mRide.getId()));
                    }
                });
            }
        }
    }

    /**
     * Copies every bar change into mRating, whose score the empty check in submitRating reads.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        mRating.setScore((int) rating);
    }

    public static RateFragment getInstance() {
        return new RateFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skipped while the activity is missing or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Arguments must be present; the ride is required, while the driver and the note are
            // optional.
            if(getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));

                if (getArguments().getSerializable(getString(R.string.bundle_driver)) != null) {
                    Driver driver = (Driver) getArguments().getSerializable(getString(R.string.bundle_driver));
                    // Shown as first and last name separated by a space.
                    mDriverName.setText(driver.getFname() + " " + driver.getLname());
                }

                mRateTitle.setText(getString("rate_title"));

                if(getArguments().getString(getString(R.string.rating_note)) != null) {
                    mNote.setText(getArguments().getString(getString(R.string.rating_note)));
                }

                // Missing keys fall back to false (a new rating), a null id and 0 stars.
                mUpdateRating = getArguments().getBoolean(getString(R.string.rating_update), false);
                mRating.setId(getArguments().getString(getString(R.string.rating_id), null));
                mRatingBar.setRating(getArguments().getInt(getString(R.string.rating_amount), 0));

            } else {
                // No ride was passed in: leave this screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onActivityCreated sets its id and the bar listener sets its score.
        mRating = new Rating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_rate_ride, container, false);

        mButton = mRootView.findViewById(R.id.rate_ride_button);
        mDriverName = mRootView.findViewById(R.id.rate_ride_driver_name);

        TextView driverText = mRootView.findViewById(R.id.rate_ride_driver);
        driverText.setText(getString("driver"));

        TextView rateText = mRootView.findViewById(R.id.rate_text);
        rateText.setText(getString("send_rating"));

        mRatingBar = mRootView.findViewById(R.id.rate_ride_ratebar);
        mNote = mRootView.findViewById(R.id.rate_ride_note);
        mNote.setHint(getString("edittext_empty_rate_ride"));
        mRateTitle = mRootView.findViewById(R.id.rate_ride_date);

        mButton.setOnClickListener((view) -> submitRating(view));

        // The maximum and the star count are both 5, so the bar reaches 5 at five full stars.
        mRatingBar.setMax(5);
        mRatingBar.setNumStars(5);
        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> onRatingChanged(ratingBar, rating, fromUser));
        mNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References to the views and the rating are dropped when the fragment is destroyed.
        mRootView = null;
        mDriverName = null;
        mButton = null;
        mRating = null;
        mNote  = null;
        mRateTitle = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
