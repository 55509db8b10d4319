/*
 * Runs the taxi order screen where a passenger picks a pickup point, then a pickup time if the
 * ride is prebooked, then a destination, and moves on to vehicle choice or the order summary. The
 * Step in mCurrentStep decides what nextStep (forward) and backPressed do, and mPreviousStep lets
 * the three edit steps return to where they began. Each confirmed step patches the server-side
 * ride kept in mRide through Backend, and network callbacks pass their results to the main thread
 * through BackgroundExecutor before any view changes. Input comes from click listeners, the
 * autocomplete field, four filter chips that share one FilterResultAdapter, and EventBus events
 * received between onResume and onPause. A ride is requested in onActivityCreated, and nextStep
 * creates one first if mRide is still null.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.snappydb.SnappydbException;
import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetPlace;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FilterResultAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.OrderManager;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.events.ToolbarEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;
import com.peldafen.passenger.views.PickTimeDialog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The whole order flow lives in fields, so the same instance has to last from a step's request
 * until its callback. Helpers used here without a declaration are inherited: showLoader and
 * hideLoader keyed by a name, isLoaderShowing, showError, showMessage, the string-keyed getString,
 * sReadFormat, sDateFormat and animlist. Loaders are matched by key. "loading" covers ordinary
 * requests, and "updateorder" is shown while the vehicle step waits for a pending ride patch.
 */
public class OrderFragment extends BaseFragment {

    private final static String TAG = "OrderFragment";
    /**
     * Earliest time the time picker may offer. showDialog sets it to now when it is null and then
     * to the server's minimal request date. Confirming a 409 answer replaces it with the server's
     * next possible time, so the next picker cannot go earlier.
     */
    private DateTime mMinimalDate;
    /**
     * The chosen pickup and destination as backend Address models. mPreviousAddress keeps the
     * value from before an edit step began, so backPressed can put it back. Pickup and destination
     * edits share it, so it holds whatever the latest edit saved.
     */
    private Address mDestinationAddress, mPreviousAddress, mPickupAddress;
    /**
     * Google Places results for pickup and destination. When both a Place and an Address are set,
     * nextStep sends the Address; a Place is turned into a new Address only when no Address
     * exists. mPreviousPlace restores a Place the same way mPreviousAddress restores an Address.
     */
    private Place mDestinationPlace, mPickupPlace, mPreviousPlace;
    private AutoCompleteAdapter mAdapter;
    private FilterResultAdapter mFilterAdapter;
    /**
     * Panels and filter chips of the layout. mSelectedFilter is the chip whose list is open, or
     * null. A chip is read by position: child 0 is its icon ImageView, which gets a colour filter,
     * and child 1 is its underline, which is shown or hidden.
     */
    private ViewGroup mOrderDetails, mDestination, mPickup, mRootView, mSearch, mTime, mArrivalContainer, mPreBookContainer, mAutocompleteFilters,
            mFilter1, mFilter2, mFilter3, mFilter4, mSelectedFilter, mAsapButtonContainer;
    private CustomAutoComplete mSearchText;
    private TextView mPreBook, mAsapButton;
    private InputMethodManager mInputMethodManager;
    private ImageButton mEditPickup, mEditDestination, mEditTime, mClearText, mMyLocation;
    private ImageView mClock, mClockPointer;
    private View mTimeDivider, mDestinationDivider;
    private ListView mFilterList;
    private ArrayList<POI> mPoiList;
    private LatLng mLoc;
    /**
     * mIsPrebooking splits the flow. It is set true by the prebook button and false by the ASAP
     * button, and it decides whether confirming pickup opens the time picker or goes straight to
     * the order summary. mUpdatingRide is true while a ride patch started by a step is still
     * unanswered, and the VEHICLE step checks it before moving on.
     */
    private boolean mIsPrebooking, mUpdatingRide;
    private TextView mTimeText, mPickupText, mDestinationText, mSearchedTitle, mArrivalText, mFilterName;
    private Ride mRide;
    /**
     * Recently used POIs and addresses, newest first. The recent filter hands it to the filter
     * adapter when it is not null.
     */
    private ArrayList<Object> mRecentItems;
    private MenuToolbar mMenuToolbar;
    /**
     * Pickup time for the ride, as text in the backend's sReadFormat. It comes from the time
     * picker or from a 409 answer and is copied into the next patch. It stays null until one of
     * those sets it.
     */
    private String mRequestedDate;
    /**
     * The time picker in use; showDialog builds a new one on each call. The dismiss handler and
     * nextStep read its mfinishOrder flag, which has three states. Null means no choice was made,
     * false means a time was picked and the flow should continue, and true means the order should
     * be finished at once.
     */
    private PickTimeDialog mDialog;
    /**
     * Screen Y positions of the search panel and of the pickup and destination rows, taken when
     * pickup is first confirmed. Zero means they have not been taken yet. The slide animations use
     * them as start and end points, and nextStepAnimation puts the search panel back at mSearchY.
     */
    private float mSearchY, mDestinationY, mPickupY;
    /**
     * mCurrentStep selects what nextStep and backPressed do. mPreviousStep is the step an edit
     * step returns to when it is confirmed or backed out of.
     */
    private Step mCurrentStep, mPreviousStep;
    /**
     * Built in onCreate. onResume attaches it to the ASAP container when the screen resumes at the
     * vehicle step with an on-demand ride.
     */
    private View.OnClickListener mAsapClickListener;

    /**
     * Builds a new fragment with no arguments; onCreate sets its starting state.
     */
    public static OrderFragment getInstance() {
        return new OrderFragment();
    }

    /**
     * Cancelling the time picker while the time is being edited goes back through backPressed,
     * which restores the previous step. In other steps a cancel does nothing here, and the dismiss
     * listener still runs.
     */
    private void onTimeDialogCancel(DialogInterface dialog) {
        if (mCurrentStep.equals(Step.EDITTIME)) {
            backPressed();
        }
    }

    /**
     * Acts on the choice carried by the closing dialog. With mfinishOrder false, the shown time
     * and mRequestedDate are taken over and the flow moves on. With true, the order is finished
     * straight away: the ride is patched with the chosen date, its vehicle types are fetched, and
     * the app goes to the vehicle list or the order summary. With null, neither branch runs.
     */
    private void onTimeDialogDismiss(DialogInterface dialog) {
        PickTimeDialog pickTimeDialog = (PickTimeDialog) dialog;
        if (pickTimeDialog.mfinishOrder != null && !pickTimeDialog.mfinishOrder) {
            mTimeText.setText(pickTimeDialog.selectedDate);
            mRequestedDate = pickTimeDialog.requestedDate;
            // Posted to the main thread instead of called directly, so nextStep runs after the
            // dismiss callback has returned.
            BackgroundExecutor.executeOnMainThread(this::advanceAfterTimePick);
        } else if (pickTimeDialog.mfinishOrder != null && pickTimeDialog.mfinishOrder && mCurrentStep == Step.EDITTIME) {
            mCurrentStep = mPreviousStep = Step.TIMESELECTION;
        }
        if (pickTimeDialog.mfinishOrder != null && pickTimeDialog.mfinishOrder) {
            if (mRide != null) {
                // A new Ride collects only the values this patch sets, here the requested date,
                // instead of resending the whole mRide.
                final Ride ride = new Ride();
                mRequestedDate = pickTimeDialog.requestedDate;
                ride.setRequestedDate(mRequestedDate);

                if (mRide.getDestination() != null) {
                    ride.setDestination(null);
                }

                // The "loading" key shown here is hidden again by the error handlers below and
                // after the vehicle-type answer has been handled.
                showLoader("loading");
                Backend.getDefault().patch( "rides", ride, mRide.getId(), new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException exception) {
                        // The failure message is parsed as a JSON APIError. A null result means it
                        // was not one, and the raw exception is shown instead.
                        final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                        // Anything that touches views or dialogs is handed to the main thread
                        // before it runs.
                        BackgroundExecutor.executeOnMainThread(() -> handlePatchError(apiError, exception));
                    }

                    private void handlePatchError(APIError apiError, IOException exception) {
                        hideLoader("loading");
                        if (apiError != null) {
                            // A 409 answer carries the next time the server would accept. That
                            // time is shown in sDateFormat in a dialog that cannot be cancelled,
                            // and its button stores the time as the picker's minimum and steps
                            // back. Other errors clear mUpdatingRide so a later vehicle step is
                            // not held up.
                            if (apiError.getStatusCode().intValue() == 409) {
                                final DateTime next = DateTime.parse(apiError.getNextPossibility(), sReadFormat);
                                new AlertDialog.Builder(getActivity()).setMessage(getString("error_next_possibility") + " " + next.toString(sDateFormat)).setPositiveButton(getString("ok"), (dialog1, which) -> confirmNextPossibility(next, dialog1, which
                                )).setCancelable(false).show();
                            } else {
                                showError(apiError);
                                mUpdatingRide = false;
                            }
                        } else {
                            showError(exception);
                            mUpdatingRide = false;
                        }
                    }

                    // Stores the suggested time as the picker's lower bound, runs backPressed from
                    // whatever step is current, and then closes the dialog.
                    private void confirmNextPossibility(DateTime next, DialogInterface dialog1, int which) {
                        mMinimalDate = next;
                        backPressed();
                        dialog1.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read inside the callback. mRide is replaced by the server's
                        // copy so the follow-up request below uses its id.
                        final String string = response.body().string();
                        mRide = Utils.fromJson(string, Ride.class);
                        final Bundle args = new Bundle();
                        // A second request, chained after the patch, fetches the vehicle types
                        // offered for this ride. The Bundle is filled when that answer arrives.
                        Backend.getDefault().get("rides", mRide.getId(), "vehicleTypes", new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException exception) {
                                BackgroundExecutor.executeOnMainThread(() -> showNoVehiclesMessage());
                                exception.printStackTrace();
                            }

                            // Skips the dialog if the activity is gone or closing, since the
                            // answer can arrive after the user has left.
                            private void showNoVehiclesMessage() {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    hideLoader("loading");
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("no_vehicles")).show();
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                final String string = response.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> handleVehicleTypes(string, args));
                            }

                            // The answer holds a "vehicleTypes" array. With no types a message is
                            // shown. With more than one, the vehicle picker opens with the list.
                            // With exactly one, the app goes straight to the order summary with
                            // that type's price, capacity, fixed-price flag, icon and currency.
                            // For example, a list of two types posts nav_vehicle_fragment with
                            // both under the "vehicles" key.
                            private void handleVehicleTypes(String string, Bundle args) {
                                final JsonObject json = Utils.fromJson(string, JsonObject.class);
                                // TypeToken keeps the list's element type, which a plain ArrayList
                                // class token loses through erasure, so Gson builds real
                                // VehicleType objects.
                                Type listType = new TypeToken<ArrayList<VehicleType>>(){}.getType();
                                final ArrayList<VehicleType> vehicleTypes = Utils.fromJson(json.get("vehicleTypes").toString(), listType);
                                args.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                                args.putString(getString(R.string.bundle_rideid), mRide.getId());

                                if (vehicleTypes.isEmpty()) {
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("no_vehicles")).show();
                                } else if (vehicleTypes.size() > 1) {
                                    // Show select vehicle fragment
                                    args.putParcelableArrayList("vehicles", vehicleTypes);
                                    // Posted sticky, so EventBus keeps the last navigation event
                                    // and delivers it to a subscriber that registers after the
                                    // post.
                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_vehicle_fragment, R.id.container, animlist, true, args));
                                } else {
                                    // Go directly to order summary.
                                    args.putLong(getString(R.string.bundle_price), vehicleTypes.get(0).getAmount());
                                    args.putInt(getString(R.string.vehicle_max), vehicleTypes.get(0).getMaxPeople());
                                    args.putBoolean(getString(R.string.bundle_fixed_price), vehicleTypes.get(0).isFixedAmount());
                                    args.putString(getString(R.string.vehicle_type_id), vehicleTypes.get(0).getIcon());
                                    args.putBoolean(getString(R.string.isinstant_order), true);
                                    args.putString(getString(R.string.bundle_currency_code), vehicleTypes.get(0).getCurrency());
                                    EventBus.getDefault()
                                            .postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                                }
                                // Reached in all three outcomes, so the loader closes whichever
                                // message or screen follows.
                                hideLoader("loading");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Target of the deferred call from the dismiss handler; it only forwards to nextStep.
     */
    private void advanceAfterTimePick() {
        nextStep();
    }

    /**
     * Switches the flow to prebooking and moves on. An existing ride is marked as not on demand;
     * mRide can still be null while the first ride is being created, hence the check. The
     * analytics event is logged only when the press happens at the pickup step.
     */
    private void onPrebookClick(View view) {
        mIsPrebooking = true;
        if (mRide != null && mRide.getOnDemand()) {
            mRide.setOnDemand(false);
        }

        if (mCurrentStep == Step.PICKUPLOCATION) {
            Utils.logFireBaseEvent("prebook_pressed", new Bundle());
        }

        BackgroundExecutor.executeOnMainThread(this::advanceAfterPrebook);
    }

    private void advanceAfterPrebook() {
        nextStep();
    }

    /**
     * Steps of the flow. Prebooking goes through PICKUPLOCATION, TIMESELECTION, DESTINATION and
     * VEHICLE, while confirming pickup without prebooking goes straight to the order summary
     * screen. The three EDIT steps are entered from the summary rows, one at a time, and return to
     * mPreviousStep.
     */
    public enum Step { PICKUPLOCATION, TIMESELECTION, DESTINATION, VEHICLE, EDITPICKUP, EDITTIME, EDITDESTINATION }

    /**
     * Runs before the view exists, so the autocomplete adapter is attached here only if a search
     * field is left from an earlier view; otherwise initRide attaches it. The cached POI list is
     * read from SnappyDB under the all_pois key, and if that read fails mPoiList stays null. The
     * step starts at PICKUPLOCATION, and onActivityCreated puts a saved step back later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AutoCompleteAdapter(getActivity(), true);
        if (mSearchText != null && mSearchText.getAdapter() == null) {
            mSearchText.setAdapter(mAdapter);
        }
        try {
            mPoiList = Application.snappyDB.get(getString(R.string.all_pois), ArrayList.class);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        mCurrentStep = Step.PICKUPLOCATION;

        // Kept in a field so onResume can attach the same listener later.
        mAsapClickListener = view -> onAsapClick(view);
    }

    /**
     * Switches to an ASAP ride. It hides the prebook button, clears any destination on the ride,
     * marks the ride on demand, sets its requested date to the current time in sReadFormat, and
     * moves on. mRide is read without a null check, so the ride must exist when this runs.
     */
    private void onAsapClick(View view) {
        mIsPrebooking = false;
        mPreBookContainer.setVisibility(View.GONE);
        if (mRide.getDestination() != null) {
            mRide.setDestination(null);
        }

        if (!mRide.getOnDemand()) {
            mRide.setOnDemand(true);
        }
        final String date = DateTime.now().toString(sReadFormat);
        mRide.setRequestedDate(date);

        if (mCurrentStep == Step.PICKUPLOCATION) {
            Utils.logFireBaseEvent("pickup_now_pressed", new Bundle());
        }

        BackgroundExecutor.executeOnMainThread(this::advanceAfterAsap);
    }

    private void advanceAfterAsap() {
        nextStep();
    }

    /**
     * A vehicle step confirmed while a ride patch was pending waits behind the updating loader:
     * once the patch has answered it goes on, or, after a failure, stops waiting.
     */
    private void resumeVehicleStep(boolean saved) {
        // The "updateorder" loader marks that the VEHICLE step was asked for while a patch was
        // pending. If it is not showing, a patch's answer does nothing here.
        if (isLoaderShowing("updateorder")) {
            hideLoader("updateorder");
            // Callers clear mUpdatingRide before a successful call, so nextStep at VEHICLE now
            // passes its check and continues.
            if (saved && mCurrentStep == Step.VEHICLE) nextStep();
        }
    }

    /**
     * Inflates the layout, binds the views, sets the labels by their string keys and wires the
     * click listeners. The ASAP container starts hidden and the prebook button shown, and the
     * arrival row and ASAP button start dimmed to 30 percent opacity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order, container, false);
        mDestination = (ViewGroup) mRootView.findViewById(R.id.group_loc_dest);
        mTime = (ViewGroup) mRootView.findViewById(R.id.group_loc_time);
        mPickup = (ViewGroup) mRootView.findViewById(R.id.group_loc_pickup);
        mSearch = (ViewGroup) mRootView.findViewById(R.id.group_search);
        mOrderDetails = (ViewGroup) mRootView.findViewById(R.id.group_order_details);
        mEditPickup = (ImageButton) mRootView.findViewById(R.id.loc_pickup_button);
        mArrivalContainer = (ViewGroup) mRootView.findViewById(R.id.arrival_container);
        mArrivalText = (TextView) mRootView.findViewById(R.id.arrival_time);
        mDestinationText = (TextView) mRootView.findViewById(R.id.loc_dest_content);
        mTimeText = (TextView) mRootView.findViewById(R.id.loc_time_content);
        mPickupText = (TextView) mRootView.findViewById(R.id.loc_pickup_content);
        mSearchedTitle = (TextView) mRootView.findViewById(R.id.searched_loc_title);
        mSearchedTitle.setText(getString("pickup_location"));
        mSearchText = (CustomAutoComplete) mRootView.findViewById(R.id.search_location);
        mSearchText.setHint(getString("search_hint"));
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mEditTime = (ImageButton) mRootView.findViewById(R.id.loc_time_button);
        mEditDestination = (ImageButton) mRootView.findViewById(R.id.loc_dest_button);
        mPreBook = (TextView) mRootView.findViewById(R.id.prebook_button);
        mPreBook.setText(getString("prebook_button"));
        mAsapButton = (TextView) mRootView.findViewById(R.id.asap_button);
        mAsapButton.setText(getString("button_confirm_location"));
        mClearText = (ImageButton) mRootView.findViewById(R.id.clearinput_button);
        mTimeDivider = mRootView.findViewById(R.id.time_divider);
        mDestinationDivider = mRootView.findViewById(R.id.destination_divider);
        mMyLocation = (ImageButton) mRootView.findViewById(R.id.my_location_button);
        mClock = (ImageView) mRootView.findViewById(R.id.arrival_clock);
        mClockPointer = (ImageView) mRootView.findViewById(R.id.arrival_clock_pointer);
        mPreBookContainer = (ViewGroup) mRootView.findViewById(R.id.prebook_button_container);
        mAsapButtonContainer = (ViewGroup) mRootView.findViewById(R.id.asap_button_container);
        // Tapping anywhere in the search container focuses the text field. Once initRide has set
        // the focus handler, that opens the overlay and the dropdown.
        mRootView.findViewById(R.id.search_location_container).setOnClickListener(view -> onSearchContainerClick(view));
        ((TextView) mRootView.findViewById(R.id.emptyview_text)).setText(getString("empty_list"));

        ((TextView) mRootView.findViewById(R.id.loc_dest_title)).setText(getString("destination"));
        ((TextView) mRootView.findViewById(R.id.loc_time_title)).setText(getString("pickup_time"));
        ((TextView) mRootView.findViewById(R.id.loc_pickup_title)).setText(getString("pickup_location"));
        mEditPickup.setOnClickListener(view -> onEditPickupClick(view));
        mEditTime.setOnClickListener(view -> onEditTimeClick(view));
        mEditDestination.setOnClickListener(view -> onEditDestinationClick(view));
        mMenuToolbar.setTitle(getString(R.string.app_name));

        // The toolbar's call button is shown at the first step; nextStep hides it once pickup is
        // confirmed.
        if (mCurrentStep.equals(Step.PICKUPLOCATION)) {
            mMenuToolbar.setCallVisablility(true);
        }
        mPreBook.setOnClickListener(view -> onPrebookClick(view));
        mArrivalContainer.setAlpha(0.3f);
        mAsapButton.setAlpha(0.3f);
        mClearText.setOnClickListener(view -> onClearTextClick(view));
        mMyLocation.setOnClickListener(view -> onMyLocationClick(view));
        // setFreezesText makes each summary row keep its text in the view's saved state, so the
        // text survives recreation alongside the copies written in onSaveInstanceState.
        mPickupText.setFreezesText(true);
        mTimeText.setFreezesText(true);
        mDestinationText.setFreezesText(true);
        // Defaults first, then the mode adjusts them. While prebooking, the ASAP container stays
        // hidden. Without prebooking, past the first step, the prebook container is hidden.
        mAsapButtonContainer.setVisibility(View.GONE);
        mPreBookContainer.setVisibility(View.VISIBLE);

        if (mIsPrebooking) {
            mAsapButtonContainer.setVisibility(View.GONE);
        } else if (mCurrentStep != Step.PICKUPLOCATION) {
            mPreBookContainer.setVisibility(View.GONE);
        }

        // View elevation needs API 21. The order pickup 3, time 2, destination 1, search 0 keeps
        // the summary rows drawn above the search panel while they slide over it. When the filter
        // list exists, the dropdown anchor goes above all of them at 4.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPickup.setZ(3);
            mTime.setZ(2);
            mDestination.setZ(1);
            mSearch.setZ(0);
            if (mFilterList != null) {
                mRootView.findViewById(R.id.dropdownanchor).setZ(4);
            }
        }

        return mRootView;
    }

    private void onClearTextClick(View view) {
        mSearchText.setText("");
    }

    /**
     * Closes any open filter list, its empty view and the overlay, and removes the chip highlight.
     * It then asks the map, through SetMyLocationEvent, to move to the device location.
     */
    private void onMyLocationClick(View view) {
        if (mFilterName != null) {
            mFilterName.setVisibility(View.GONE);
        }
        if (mFilterList != null) {
            mFilterList.setVisibility(View.GONE);
            if (mFilterList.getEmptyView() != null) {
                mFilterList.getEmptyView().setVisibility(View.GONE);
            }
        }
        if (mSelectedFilter != null) {
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
        EventBus.getDefault().post(new SetMyLocationEvent());
    }

    private void onSearchContainerClick(View view) {
        mSearchText.requestFocus();
    }

    /**
     * Starts a pickup edit when no other edit is running. The pickup row slides from its own place
     * to the search panel's place. When the slide ends, the search panel replaces the row and is
     * filled with the current pickup text. The current step, address and place are saved so
     * backPressed can restore them, and the pickup marker is removed so a new spot can be chosen.
     */
    private void onEditPickupClick(View view) {
        if (!mCurrentStep.equals(Step.EDITPICKUP) && !mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITTIME)) {
            EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
            mTimeDivider.setVisibility(View.GONE);
            editAnimation(mPickup, mPickup.getY(), mSearch.getY(), new AnimatorListenerAdapter() { @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mMenuToolbar.setTitle(getString("title_pickup"));
                        mPreviousStep = mCurrentStep;
                        mSearchedTitle.setText(getString("pickup_location"));
                        mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        mSearchText.setText(mPickupText.getText());
                        if (mSearch.getVisibility() != View.VISIBLE) {
                            mSearch.setVisibility(View.VISIBLE);
                        }
                        // Only non-null values overwrite the saved ones, so a pickup that was
                        // never set leaves the earlier saved value in place.
                        if (mPickupAddress != null) {
                            mPreviousAddress = mPickupAddress;
                        }
                        if (mPickupPlace != null) {
                            mPreviousPlace = mPickupPlace;
                        }
                        mCurrentStep = Step.EDITPICKUP;
                        mPickup.setVisibility(View.INVISIBLE);
                        mEditTime.setVisibility(View.GONE);
                        mEditDestination.setVisibility(View.GONE);
                        // The button visible in the current mode gets the confirm label: the
                        // prebook button while prebooking, otherwise the ASAP button, aligned to
                        // the start.
                        if (mIsPrebooking) {
                            mPreBook.setText(getString("prebook_button"));
                        } else {
                            mAsapButton.setText(getString("button_confirm_location"));
                            mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        }
                        EventBus.getDefault().post(new RemoveMarkerEvent(true));
                    }
                }
            );
        } else {
            // Only one edit can run at a time; a tap during another edit shows a toast and nothing
            // else.
            Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A tap on the dimmed overlay while the search field has focus only closes the keyboard and
     * drops focus. Otherwise it acts as the back button, which first closes an open filter list.
     */
    private void onFilterOverlayClick(View view) {
        if (mSearchText.hasFocus()) {
            mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            mSearchText.clearFocus();
        } else {
            backPressed();
        }
    }

    /**
     * The four filter handlers share one toggle pattern on one adapter and one list. With no chip
     * selected, the adapter is created if needed, attached and shown, and the tapped chip is
     * highlighted. With another chip selected, the adapter switches filter and the highlight
     * moves. Tapping the selected chip again closes the list, overlay and label and detaches the
     * adapter. This handler uses the Nearby filter and passes the device's last known location to
     * the adapter.
     */
    private void onNearbyFilterClick(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (mSelectedFilter == null) {
            // The location arrives asynchronously. Until it does, a newly built adapter works with
            // mLoc, the map centre from the last BoundsEvent.
            Utils.getLocationService().getLastLocation().addOnSuccessListener(location ->
                    updateFilterLocation(location));
            if (mFilterAdapter == null) {
                // One adapter serves all four chips. The filter given here counts only when the
                // adapter is first built; later taps switch it with setFilter.
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Nearby, mLoc);
            }
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_1"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            Utils.getLocationService().getLastLocation().addOnSuccessListener(location ->
                    refreshFilterLocation(location));
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Nearby);
            // The previously selected chip is un-highlighted by position: child 1 is its underline
            // and child 0 its icon.
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_1"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            // Second tap on the same chip: the list is hidden and detached, and the chip and
            // overlay return to their idle look.
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_1).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(null);
        }
    }

    /**
     * Same toggle as the nearby filter, using the Recent filter. The recent list is handed to the
     * adapter when it has been loaded.
     */
    private void onRecentFilterClick(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Recent, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);
            }
            if (mRecentItems != null) {
                mFilterAdapter.setmRecent(mRecentItems);
            }
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_2"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            if (mRecentItems != null) {
                mFilterAdapter.setmRecent(mRecentItems);
            }
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_2"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_2).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(null);
        }
        // After 1.5 seconds, the empty view is detached from the list if the adapter still has no
        // rows. The check is scheduled after every tap, including the tap that closes the list.
        BackgroundExecutor.executeOnMainThread(this::clearEmptyViewIfNoResults, 1500L);
    }

    /**
     * Same toggle with the adapter's third filter. Here the adapter is also told its data changed
     * right after it is first attached.
     */
    private void onAirportFilterClick(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter3, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);
            }
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
                mFilterAdapter.notifyDataSetChanged();
            }
            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_3"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_3"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_3).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(null);
        }
    }

    /**
     * Same toggle with the fourth filter, limited to the area the map shows. The visible bounds
     * are read from the MapFragment tagged "map" among the parent fragment's children, so both the
     * parent and that map fragment must be present.
     */
    private void onMapAreaFilterClick(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter4, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
            }

            LatLngBounds bounds = ((MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map")).getBounds();
            mFilterAdapter.setBounds(bounds);

            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }

            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_4"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);

            LatLngBounds bounds = ((MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map")).getBounds();
            mFilterAdapter.setBounds(bounds);
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_4"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_4).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(null);
        }
    }

    /**
     * Runs after the view is built. It posts a sticky EventMapTaxiSettings(false), restores the
     * step and the three summary rows from saved state, sets the toolbar for the step, and asks
     * the server for a new ride. The ride answer goes into mRide, and initRide then wires the
     * search field. This runs on every creation, including recreation, so each one requests a new
     * ride.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && !getActivity().isFinishing()) {
            EventBus.getDefault().postSticky(new EventMapTaxiSettings(false));
            if (savedInstanceState != null) {
                // A restored state shows all three rows, whatever the saved step was. Their texts
                // come from the keys written in onSaveInstanceState.
                mCurrentStep = (Step) savedInstanceState.getSerializable(getString(R.string.bundle_order_state));
                mPickupText.setText(savedInstanceState.getString(getString(R.string.bundle_pickup)));
                mPickup.setVisibility(View.VISIBLE);
                mTimeText.setText(savedInstanceState.getString(getString(R.string.bundle_time)));
                mTime.setVisibility(View.VISIBLE);
                mDestinationText.setText(savedInstanceState.getString(getString(R.string.bundle_destination)));
                mDestination.setVisibility(View.VISIBLE);
            }

            if (mInputMethodManager == null) {
                mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            // The pickup title is the default. Any other step switches the toolbar to a back arrow
            // and the order summary title.
            mMenuToolbar.setTitle(getString("title_pickup"));
            if (mCurrentStep != Step.PICKUPLOCATION) {
                mMenuToolbar.setMode(ToolbarMode.BACK);
                mMenuToolbar.setLogo(R.drawable.back_arrow);
                mMenuToolbar.setTitle(getString("title_order_summary"));
            } else {
                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            }

            // Avoids opening the same loader twice when one is already showing.
            if (!isLoaderShowing("loading")) {
                showLoader("loading");
            }
            Backend.getDefault().getOrderManager().newRide(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exception) {
                    final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> handleNewRideError(apiError, exception));
                }

                private void handleNewRideError(APIError apiError, IOException exception) {
                    hideLoader("loading");
                    if (apiError != null) {
                        showError(apiError);
                    } else {
                        showError(exception);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String string = response.body().string();
                    // Parsed inside the callback and kept for later steps; initRide then runs on
                    // the main thread.
                    mRide = Utils.fromJson(string, Ride.class);
                    BackgroundExecutor.executeOnMainThread(() -> initializeRide());
                }

                private void initializeRide() {
                    hideLoader("loading");
                    initRide();
                }
            }, false);
        }
    }

    /**
     * Finishes setup once a ride exists. Nothing runs if the activity is closing or the view is
     * already gone, since the ride answer can arrive late. The search listeners are attached here,
     * not in onCreateView, so picks from the dropdown reach their handlers only after the ride has
     * been created. A restored VEHICLE or TIMESELECTION step gets its rows and marker state
     * rearranged.
     */
    private void initRide() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            // Adapter.
            if (mAdapter != null) {
                mSearchText.setAdapter(mAdapter);
            }

            mSearchText.setOnItemClickListener((parent, view, position, id) -> onSearchItemClick(parent, view, position, id));
            mRootView.findViewById(R.id.filter_overlay_bg).setOnClickListener(view -> onFilterOverlayClick(view));
            mSearchText.setOnFocusChangeListener((view, hasFocus) -> onSearchFocusChange(view, hasFocus));
            mSearchText.setOnEditorActionListener((view, actionId, event) -> onSearchEditorAction(view, actionId, event));

            if (mCurrentStep == Step.VEHICLE) {
                mTime.setVisibility(View.VISIBLE);
                mPickup.setVisibility(View.VISIBLE);
                mDestination.setVisibility(View.VISIBLE);
                mSearch.setVisibility(View.GONE);
                EventBus.getDefault().post(new ToolbarEvent(R.drawable.back_arrow, ToolbarMode.BACK));
            } else if (mCurrentStep == Step.TIMESELECTION) {
                mPickup.setVisibility(View.VISIBLE);
                mSearch.setVisibility(View.INVISIBLE);
                EventBus.getDefault().post(new SetMarkerImgEvent(true));
            }
        }
    }

    /**
     * The keyboard's Done action sends the typed, trimmed text to the map as a MapCameraEvent,
     * then drops focus and hides the keyboard. Returning false lets the default editor handling
     * run as well.
     */
    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            EventBus.getDefault().post(new MapCameraEvent(mSearchText.getText().toString().trim()));
            mSearchText.clearFocus();
            mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Gaining focus opens the dimmed overlay and swaps the title and my-location button for the
     * clear button. It also forces the keyboard up, resets and hides the filter chips, and opens
     * the autocomplete dropdown. Losing focus reverses this and shows the chips again. Nothing
     * happens once the activity is closing.
     */
    private void onSearchFocusChange(View view, boolean hasFocus) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (hasFocus) {
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
                mSearchedTitle.setVisibility(View.GONE);
                mMyLocation.setVisibility(View.GONE);
                mClearText.setVisibility(View.VISIBLE);
                mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                if (mAutocompleteFilters != null) {
                    if (mFilterList.getEmptyView() != null) {
                        mFilterList.getEmptyView().setVisibility(View.GONE);
                    }
                    if (mFilterAdapter != null) {
                        mFilterAdapter.clear();
                    }
                    if (mSelectedFilter != null) {
                        mSelectedFilter.getChildAt(1).setVisibility(View.GONE);
                        ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                    }
                    mFilterName.setText("");
                    mSelectedFilter = null;
                    mAutocompleteFilters.setVisibility(View.GONE);
                }
                mSearchText.showDropDown();
            } else {
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
                mSearchedTitle.setVisibility(View.VISIBLE);
                mMyLocation.setVisibility(View.VISIBLE);
                if (mFilterList != null && mFilterList.getEmptyView() != null) {
                    mFilterList.getEmptyView().setVisibility(View.GONE);
                }
                mClearText.setVisibility(View.INVISIBLE);
                if (mAutocompleteFilters != null) {
                    mAutocompleteFilters.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Handles a pick from the autocomplete dropdown, which holds three kinds of item. A POI or a
     * stored Address moves the map there and becomes the pickup during the pickup steps, or the
     * destination during the destination steps. In TIMESELECTION, VEHICLE and EDITTIME only the
     * camera moves. Any other item is treated as an AutocompletePrediction and resolved on a
     * background thread by GetPlace.
     */
    private void onSearchItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter.getItem(position) instanceof POI) {
            final POI deliveryPoint = (POI) mAdapter.getItem(position);
            final LatLng location = new LatLng(deliveryPoint.getGps().getLatitude(), deliveryPoint.getGps().getLongitude());
            EventBus.getDefault().post(new MapCameraEvent(location));
            if (!mCurrentStep.equals(Step.PICKUPLOCATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                    mDestinationAddress = deliveryPoint.getAddress();
                    mDestinationAddress.setPoiCode(deliveryPoint.getCode());
                    mDestinationAddress.setLatitude("" + deliveryPoint.getGps().getLatitude());
                    mDestinationAddress.setLongitude("" + deliveryPoint.getGps().getLongitude());
                }
            } else {
                // Same copy as for the destination. The address returned by the POI gets the POI
                // code and its GPS coordinates turned into text by string concatenation, so a
                // latitude of 4.9 becomes "4.9".
                mPickupAddress = deliveryPoint.getAddress();
                mPickupAddress.setPoiCode(deliveryPoint.getCode());
                mPickupAddress.setLatitude("" + deliveryPoint.getGps().getLatitude());
                mPickupAddress.setLongitude("" + deliveryPoint.getGps().getLongitude());
            }
        } else if (!(mAdapter.getItem(position) instanceof Address)) {
            final AutocompletePrediction prediction = (AutocompletePrediction) mAdapter.getItem(position);
            final String placeId = prediction.getPlaceId();

            boolean isAirport = false;
            // Marks the place as an airport if any of its types is AIRPORT, stopping at the first
            // match. GetPlace receives the flag.
            for (int i = 0; i < prediction.getPlaceTypes().size(); i++) {
                if (prediction.getPlaceTypes().get(i).equals(Place.Type.AIRPORT)) {
                    isAirport = true;
                    break;
                }
            }

            BackgroundExecutor.executeOnBackground(new GetPlace(placeId, isAirport));
        } else {
            final Address address = (Address) mAdapter.getItem(position);
            final LatLng location = new LatLng(address.getLatitude(), address.getLongitude());
            EventBus.getDefault().post(new MapCameraEvent(location));
            if (!mCurrentStep.equals(Step.PICKUPLOCATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                    mDestinationAddress = address;
                }
            } else {
                mPickupAddress = address;
            }
        }
        // Closing the keyboard and clearing focus runs the focus-lost branch, which hides the
        // overlay and brings back the filter chips.
        mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        mSearchText.clearFocus();
    }

    /**
     * Handles a pick from a filter list. A POI also asks for an ETA at its spot, is stored as in
     * the search handler, and its name fills the search field. A FilterPlace is resolved in the
     * background by GetPlace with its name and types. An Address moves the map and fills the field
     * with the matching POI's name or with its address line. The filter UI is then closed and the
     * adapter emptied.
     */
    private void onFilterItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mFilterAdapter.getItem(position) instanceof POI) {
            final POI deliveryPoint = (POI) mFilterAdapter.getItem(position);
            final LatLng location = new LatLng(deliveryPoint.getGps().getLatitude(), deliveryPoint.getGps().getLongitude());
            getEta(location);
            EventBus.getDefault().post(new MapCameraEvent(location));
            if (!mCurrentStep.equals(Step.PICKUPLOCATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                    mDestinationAddress = deliveryPoint.getAddress();
                    mDestinationAddress.setPoiCode(deliveryPoint.getCode());
                    mDestinationAddress.setLatitude("" + deliveryPoint.getGps().getLatitude());
                    mDestinationAddress.setLongitude("" + deliveryPoint.getGps().getLongitude());
                }
            } else {
                mPickupAddress = deliveryPoint.getAddress();
                mPickupAddress.setPoiCode(deliveryPoint.getCode());
                mPickupAddress.setLatitude("" + deliveryPoint.getGps().getLatitude());
                mPickupAddress.setLongitude("" + deliveryPoint.getGps().getLongitude());
            }
            mSearchText.setText(deliveryPoint.getName());
        } else if (mFilterAdapter.getItem(position) instanceof FilterPlace) {
            final FilterPlace filterPlace = (FilterPlace) mFilterAdapter.getItem(position);

            BackgroundExecutor.executeOnBackground(new GetPlace(filterPlace.getPlaceId(), filterPlace.getName(), filterPlace.getTypes()));
            mSearchText.setText(filterPlace.getName());
        } else if (mFilterAdapter.getItem(position) instanceof Address) {
            final Address address = (Address) mFilterAdapter.getItem(position);
            LatLng location = new LatLng(address.getLatitude(), address.getLongitude());
            EventBus.getDefault().post(new MapCameraEvent(location));
            // An address with a POI code is labelled with the name of the first POI whose code
            // matches it. With no match, the field keeps its old text.
            if (address.getPoiCode() != null && !address.getPoiCode().isEmpty()) {
                for (POI poi: mPoiList) {
                    if (poi.getCode().equals(address.getPoiCode())) {
                        mSearchText.setText(poi.getName());
                        break;
                    }
                }
            } else {
                mSearchText.setText(address.getAddressLine());
            }
            // Assigned by step, as in the search handler. TIMESELECTION, VEHICLE and EDITTIME
            // leave both addresses unchanged.
            if (mCurrentStep == Step.PICKUPLOCATION || mCurrentStep == Step.EDITPICKUP) {
                mPickupAddress = address;
            } else if (mCurrentStep == Step.DESTINATION || mCurrentStep == Step.EDITDESTINATION) {
                mDestinationAddress = address;
            }
        }
        // The cleanup runs for every item kind, so the list, overlay, label and chip highlight all
        // close after a pick.
        mFilterAdapter.clear();
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
        mFilterName.setVisibility(View.GONE);
        mFilterList.setVisibility(View.GONE);
        if (mFilterList.getEmptyView() != null) {
            mFilterList.getEmptyView().setVisibility(View.GONE);
        }
        if (mSelectedFilter != null) {
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
        }
        mSelectedFilter = null;
    }

    /**
     * Registers for EventBus events while the screen is in the foreground; the check avoids a
     * second registration, which EventBus rejects. At the first step, the pickup marker is removed
     * and the map moves to the device location. A visible arrival row is hidden and then rebuilt
     * by step. At VEHICLE with an on-demand ride, the ASAP container gets its listener and full
     * opacity. At the pickup steps, the row returns with the no-cars text.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (mCurrentStep == Step.PICKUPLOCATION) {
            EventBus.getDefault().post(new RemoveMarkerEvent(true));
            EventBus.getDefault().post(new SetMyLocationEvent());
        }

        if (mArrivalContainer.getVisibility() == View.VISIBLE) {
            mArrivalContainer.setVisibility(View.GONE);
            if (mCurrentStep.equals(Step.VEHICLE)) {
                if (mRide != null && mRide.getOnDemand()) {
                    mAsapButtonContainer.setOnClickListener(mAsapClickListener);
                    mAsapButton.setAlpha(1f);
                    mArrivalContainer.setAlpha(1f);
                    mArrivalContainer.setVisibility(View.GONE);
                }
                mAsapButton.setGravity(Gravity.CENTER);
            } else if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mArrivalText.setText(getString("no_available_cars"));
                mArrivalContainer.setVisibility(View.VISIBLE);
            } else {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * Unregisters on pause, pairing with onResume, so events posted while the screen is in the
     * background are not delivered here. Sticky events can still arrive at the next registration.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Drops references to the main views so the fragment does not hold on to the destroyed layout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mRootView = null;
        mDestination = null;
        mTime = null;
        mPickup = null;
        mSearch = null;
        mDestinationText = null;
        mTimeText = null;
        mPickupText = null;
        mSearchedTitle = null;
        mSearchText = null;
        mMenuToolbar = null;
        mPreBook = null;
        mClearText = null;
    }

    /**
     * Saves the step and the texts of the three summary rows and of the prebook button under their
     * bundle keys; onActivityCreated reads back the step and the rows. The check skips the texts
     * once onDestroy has released the views.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // [START] Persist location
        outState.putSerializable(getString(R.string.bundle_order_state), mCurrentStep);
        if (mPickupText != null) {
            outState.putString(getString(R.string.bundle_pickup), mPickupText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_time),mTimeText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_destination),mDestinationText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_button_text), mPreBook.getText().toString().trim());
        }
        // [END] Persist location
    }

    // PUBLIC METHODS
    public void backPressed() {
        // Handles back for the whole flow. An open filter list is closed first, and that is all
        // the press does. Otherwise the step decides. The pickup step posts CloseAppEvent.
        // TIMESELECTION returns to pickup unless the picker is showing, and DESTINATION returns to
        // the picker or to pickup. VEHICLE slides the destination row back into the search panel.
        // The edit steps restore the previous step and the values saved when the edit began.
        if (mSelectedFilter != null) {
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            mFilterList.setVisibility(View.GONE);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mSelectedFilter = null;
            mFilterName.setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            return;
        }
        switch (mCurrentStep) {
            case PICKUPLOCATION:
                EventBus.getDefault().post(new ToolbarEvent(true));
                EventBus.getDefault().post(new CloseAppEvent());
                break;
            case TIMESELECTION:
                // A showing picker handles the back press itself. Otherwise the pickup row slides
                // from its place to the search panel's place, and the screen returns to the first
                // step with the menu toolbar and the call button.
                if(!mDialog.isShowing()) {
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                    mPickup.setVisibility(View.VISIBLE);
                    mTimeDivider.setVisibility(View.GONE);
                    nextStepAnimation(mPickup, mPickupY, mSearchY,
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                    super.onAnimationEnd(animation);
                                    mMenuToolbar.setTitle(getString("title_pickup"));
                                    mCurrentStep = Step.PICKUPLOCATION;
                                    mPreBook.setText(getString("prebook_button"));
                                    mSearchedTitle.setText(getString("pickup_location"));
                                    mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                    mSearchText.setText(mPickupText.getText());
                                    mSearch.setVisibility(View.VISIBLE);
                                    mPickup.setVisibility(View.INVISIBLE);
                                    mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                    mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                    mMenuToolbar.setCallVisablility(true);
                                    EventBus.getDefault().post(new RemoveMarkerEvent(true));
                                }
                            });
                } else {
                    mDialog.onBackPressed();
                }
                break;
            // Clears the picked time and its row. While prebooking, the step drops to
            // TIMESELECTION and the picker opens again. Otherwise the flow returns to pickup as in
            // the TIMESELECTION case, and the prebook button is shown again.
            case DESTINATION:
                mMenuToolbar.setTitle(getString("pickup_time"));
                mTimeDivider.setVisibility(View.GONE);
                mTime.setVisibility(View.GONE);
                mTimeText.setText("");
                mSearch.setVisibility(View.GONE);
                EventBus.getDefault().post(new SetMarkerImgEvent(true));

                if (mIsPrebooking) {
                    mCurrentStep = Step.TIMESELECTION;
                    showDialog();
                } else {
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                    mPickup.setVisibility(View.VISIBLE);
                    mTimeDivider.setVisibility(View.GONE);
                    nextStepAnimation(mPickup, mPickupY, mSearchY,
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                    super.onAnimationEnd(animation);
                                    mPreBookContainer.setVisibility(View.VISIBLE);
                                    mMenuToolbar.setTitle(getString("title_pickup"));
                                    mCurrentStep = Step.PICKUPLOCATION;
                                    mPreBook.setText(getString("prebook_button"));
                                    mSearchedTitle.setText(getString("pickup_location"));
                                    mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                    mSearchText.setText(mPickupText.getText());
                                    mSearch.setVisibility(View.VISIBLE);
                                    mPickup.setVisibility(View.INVISIBLE);
                                    mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                    mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                    mMenuToolbar.setCallVisablility(true);
                                    EventBus.getDefault().post(new RemoveMarkerEvent(true));
                                }
                            });
                }
                break;
            // The destination row slides back into the search panel, the panel gets the
            // destination text again, and the destination marker is removed. The step returns to
            // DESTINATION only while prebooking; without prebooking, mCurrentStep stays VEHICLE.
            case VEHICLE:
                mDestinationDivider.setVisibility(View.GONE);
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                nextStepAnimation(mDestination, mDestinationY, mSearchY, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mMenuToolbar.setTitle(getString("title_destination"));
                                mDestination.setVisibility(View.GONE);
                                if (mIsPrebooking) {
                                    mCurrentStep = Step.DESTINATION;
                                    mPreBook.setText(getString("button_confirm_destination"));
                                }
                                mSearchedTitle.setText(getString("destination"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                                mSearchText.setText(mDestinationText.getText());
                                mSearch.setVisibility(View.VISIBLE);
                                EventBus.getDefault().post(new RemoveMarkerEvent(false));
                            }
                        });
                break;
            // Cancels a pickup edit. The row slides back from the search panel's place to its own.
            // When the slide ends, the step, place and address saved at the start of the edit come
            // back. The buttons and title then match that step, and the pickup marker is placed
            // again at the restored spot.
            case EDITPICKUP:
                mPickup.setVisibility(View.VISIBLE);
                mEditDestination.setVisibility(View.VISIBLE);
                mEditTime.setVisibility(View.VISIBLE);
                mArrivalContainer.setVisibility(View.GONE);
                mPreBook.setGravity(Gravity.CENTER);
                nextStepAnimation(mPickup, mSearchY, mPickupY,new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mCurrentStep = mPreviousStep;
                                mPickupPlace = mPreviousPlace;
                                mPickupAddress = mPreviousAddress;
                                if (mPreviousStep.equals(Step.TIMESELECTION)) {
                                    EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                    mPreBook.setText(getString("button_confirm_time"));
                                } else if (mPreviousStep.equals(Step.DESTINATION)) {
                                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                                    mTimeDivider.setVisibility(View.VISIBLE);
                                    mMenuToolbar.setTitle(getString("title_destination"));
                                    mPreBook.setText(getString("button_confirm_destination"));
                                    mSearchedTitle.setText(getString("destination"));
                                    mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                                    mSearchText.setText("");
                                    mSearch.setVisibility(View.VISIBLE);
                                } else if (mPreviousStep.equals(Step.VEHICLE)) {
                                    mDestinationDivider.setVisibility(View.VISIBLE);
                                    mMenuToolbar.setTitle(getString("title_order_summary"));
                                    mPreBook.setText(getString("button_select_vehicle"));
                                }
                                // Locate place on the map again.
                                if (mPickupAddress != null) {
                                    LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                    EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                                } else if (mPickupPlace != null) {
                                    EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                                }
                            }
                        });
                break;
            // Cancelling a time edit needs no animation. The previous step and the time row come
            // back at once, and a showing picker is dismissed.
            case EDITTIME:
                mCurrentStep = mPreviousStep;
                mTime.setVisibility(View.VISIBLE);
                if (mPreviousStep.equals(Step.DESTINATION)) {
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    mTimeDivider.setVisibility(View.VISIBLE);
                    mMenuToolbar.setTitle(getString("title_destination"));
                    mPreBook.setText(getString("button_confirm_destination"));
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                } else if (mPreviousStep.equals(Step.VEHICLE)) {
                    mTimeDivider.setVisibility(View.VISIBLE);
                    mDestinationDivider.setVisibility(View.VISIBLE);
                    mPreBook.setText(getString("button_select_vehicle"));
                    mMenuToolbar.setTitle(getString("title_order_summary"));
                    mSearch.setVisibility(View.INVISIBLE);
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
                break;
            // Cancels a destination edit as in the pickup case, restoring the saved step, place,
            // address and destination marker.
            case EDITDESTINATION:
                mDestination.setVisibility(View.VISIBLE);
                mEditTime.setVisibility(View.VISIBLE);
                mEditPickup.setVisibility(View.VISIBLE);
                nextStepAnimation(mDestination, mSearchY, mDestinationY,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mCurrentStep = mPreviousStep;
                                mDestinationPlace = mPreviousPlace;
                                mDestinationAddress = mPreviousAddress;
                                if (mPreviousStep.equals(Step.VEHICLE)) {
                                    mDestinationDivider.setVisibility(View.VISIBLE);
                                    mMenuToolbar.setTitle(getString("title_order_summary"));
                                    mPreBook.setText(getString("button_select_vehicle"));
                                }
                                // Locate place on the map again.
                                if (mDestinationAddress != null) {
                                    LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                    EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                                } else if (mDestinationPlace != null) {
                                    EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Asks the server how soon a car could reach the given point. The query is built as two
     * parallel lists of keys and values: departureLat and departureLng, plus backend when
     * BuildConfig.DISPATCH_BACKEND is set. When an answer with a duration arrives during a pickup
     * step, the arrival row is shown.
     */
    public void getEta(LatLng latLng) {
        final ArrayList<String> keys = new ArrayList<>();
        keys.add("departureLat");
        keys.add("departureLng");
        final ArrayList<String> values = new ArrayList<>();
        values.add(String.valueOf(latLng.latitude));
        values.add(String.valueOf(latLng.longitude));
        final String dispatchBackend = BuildConfig.DISPATCH_BACKEND;
        // Adds the dispatch backend only when the build sets one.
        if (!Utils.isNull(dispatchBackend)) {
            keys.add("backend");
            values.add(dispatchBackend);
        }

        Backend.getDefault().get("eta", keys, values, new Callback() {
            @Override
            public void onFailure(Call call, final IOException exception) {
                final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> handleEtaError(apiError, exception));
            }

            // A failure that does not parse as an APIError is dropped without a message. A
            // NO_CARS_ONLINE code shows no message either, and other codes show the exception.
            private void handleEtaError(APIError apiError, IOException exception) {
                if (apiError == null) {
                    return;
                }
                if ("NO_CARS_ONLINE".equals(apiError.getCode())) {
                    if (!mCurrentStep.equals(Step.EDITPICKUP)) {
                        mCurrentStep.equals(Step.PICKUPLOCATION);
                    }
                } else {
                    showError(exception);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String string = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> handleEta(string));
            }

            private void handleEta(String string) {
                final Eta eta = Utils.fromJson(string, Eta.class);
                // Edit pickup in progress.
                if ((mCurrentStep.equals(Step.EDITPICKUP) || mCurrentStep.equals(Step.PICKUPLOCATION)) && eta != null && eta.getDuration() != null && eta.getDuration().getValue() != null) {
                    final long carIn = (long) Math.ceil(eta.getDuration().getValue() / 60L);
                    // The row is shown only if it is hidden and the step is still a pickup step
                    // when the answer arrives, since the user may have moved on in the meantime.
                    if (mArrivalContainer.getVisibility() != View.VISIBLE && (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))) {
                        mArrivalContainer.setVisibility(View.VISIBLE);
                        mPreBook.setGravity(Gravity.CENTER);
                    }
                }
            }
        });
    }

    /**
     * Moves the flow one step forward from the current step and sends that step's value to the
     * server as a ride patch. With no ride yet, one is created first and nextStep runs again when
     * it arrives. Each call builds a new Ride holding only this step's values.
     */
    public void nextStep() {
        if (mRide == null) {
            // On success the ride is stored and nextStep runs again with it. On failure the error
            // is shown and the step does not change.
            Backend.getDefault().getOrderManager().newRide(new Callback() {
                @Override
                public void onFailure(Call call, final IOException exception) {
                    final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> handleNewRideError(apiError, exception));
                }

                private void handleNewRideError(APIError apiError, IOException exception) {
                    if (apiError != null) {
                        apiError.printStackTrace();
                        showError(apiError);
                    } else {
                        showError(exception);
                    }
                    hideLoader("loading");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String string = response.body().string();
                    BackgroundExecutor.executeOnMainThread(() -> handleNewRide(string));
                }

                private void handleNewRide(String string) {
                    mRide = Utils.fromJson(string, Ride.class);
                    hideLoader("loading");
                    nextStep();
                }
            }, true);
            return;
        }
        final Ride ride = new Ride();
        switch (mCurrentStep) {
            case PICKUPLOCATION:
                // Request pickup time.
                if (mPickupAddress == null && mPickupPlace == null) {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                } else {
                    String text = mSearchText.getText().toString().trim();
                    mPickupText.setText(text);
                    // The positions are read here, while the search panel and the rows are still
                    // at their layout places. Zero means not read yet, so later calls keep the
                    // first values.
                    if (mSearchY == 0.0f) mSearchY = mSearch.getY();
                    if (mDestinationY == 0f) mDestinationY =  mDestination.getY();
                    if (mPickupY == 0f) mPickupY = mPickup.getY();
                    // A Place with no Address is turned into a new Address from its coordinates,
                    // id and address text. When both exist, the Address is used.
                    if (mPickupAddress == null && mPickupPlace != null) {
                        final double latitude = mPickupPlace.getLatLng().latitude;
                        final double longitude = mPickupPlace.getLatLng().longitude;
                        final String placeId = mPickupPlace.getId();
                        final String address = mPickupPlace.getAddress().toString();
                        final Address departure = new Address(latitude, longitude, placeId, address);
                        ride.setDeparture(departure);
                    } else if (mPickupAddress != null) {
                        ride.setDeparture(mPickupAddress);
                    }
                    // On demand is the opposite of prebooking.
                    ride.setOnDemand(!mIsPrebooking);
                    // Null until a time is known: one picked, or the next possible one after a 409.
                    ride.setRequestedDate(mRequestedDate);
                    showLoader("loading");
                    Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException exception) {
                            final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                            BackgroundExecutor.executeOnMainThread(() -> handleRideError(apiError, exception));
                        }

                        private void handleRideError(APIError apiError, IOException exception) {
                            Log.e(TAG, "onError: " +  apiError);
                            hideLoader("loading");
                            if (apiError != null) {
                                // A 409 carries the next possible request time. In this step it
                                // becomes the requested date, in the backend's format, and the step
                                // is retried at once with it, without asking the user.
                                if ( apiError.getStatusCode() != null && apiError.getStatusCode().intValue() == 409) {
                                    final DateTime next = DateTime.parse(apiError.getNextPossibility(), sReadFormat);
                                    mRequestedDate = next.toString(sReadFormat);
                                    mRide.setRequestedDate(mRequestedDate);

                                    // Retries this same step with the new date. If the server
                                    // answers 409 again, the retry repeats with its next
                                    // suggestion.
                                    nextStep();
                                } else {
                                    showError(apiError);
                                }
                            } else {
                                showError(exception);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String string = response.body().string();
                            BackgroundExecutor.executeOnMainThread(() -> handleRideUpdate(string));
                        }

                        // The server's copy replaces mRide. The pickup row slides from the search
                        // panel's place to its own. When the slide ends, the toolbar becomes a
                        // back button, the search field is cleared and the pickup marker is placed
                        // again. Without prebooking, the app then goes straight to the order
                        // summary with the order and ride ids, the seat limit from resources, the
                        // ASAP flags and the ride's currency. While prebooking, the step becomes
                        // TIMESELECTION and the picker opens.
                        private void handleRideUpdate(String string) {
                            mRide = Utils.fromJson(string, Ride.class);
                            mMenuToolbar.setTitle(getString("pickup_time"));
                            mPickup.setVisibility(View.VISIBLE);
                            mPickup.invalidate();
                            nextStepAnimation(mPickup, mSearchY, mPickupY,new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                            mArrivalContainer.setVisibility(View.GONE);
                                            mMenuToolbar.setLogo(R.drawable.back_arrow);
                                            mMenuToolbar.setCallVisablility(false);
                                            mMenuToolbar.setMode(ToolbarMode.BACK);
                                            mSearchText.setText("");
                                            // Locate place on the map again.
                                            if (mPickupAddress != null) {
                                                LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                                EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                                            } else if (mPickupPlace != null) {
                                                EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                                            }
                                            if (!mIsPrebooking) {
                                                final Bundle args = new Bundle();
                                                args.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                                                args.putString(getString(R.string.bundle_rideid), mRide.getId());
                                                args.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
                                                args.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                                                args.putBoolean(getString(R.string.isinstant_order), true);
                                                args.putString(getString(R.string.bundle_currency_code), mRide.getCurrency());
                                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                                            } else {
                                                mCurrentStep = Step.TIMESELECTION;
                                                showDialog();
                                            }
                                        }
                                    });
                        }
                    });
                }
                break;
            // Runs after the picker has closed with a time (mfinishOrder false). The time row is
            // shown, the screen switches to destination entry, and the chosen time is patched onto
            // the ride. In any other case the picker is opened, including the first arrival here
            // when no picker exists yet.
            case TIMESELECTION:
                if (mDialog != null && mDialog.mfinishOrder != null && !mDialog.mfinishOrder) {
                    mTime.setVisibility(View.VISIBLE);
                    mTimeDivider.setVisibility(View.VISIBLE);
                    mMenuToolbar.setTitle(getString("title_destination"));
                    mCurrentStep = Step.DESTINATION;
                    mPreBook.setText(getString("button_confirm_destination"));
                    mSearchedTitle.setText(getString("destination"));
                    mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                    mSearchText.setText(mDestinationText.getText().toString().trim());
                    mSearch.setVisibility(View.VISIBLE);
                    EventBus.getDefault().post(new SetMarkerImgEvent(false));
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));

                    showLoader("loading");
                    if (mRide != null) {
                        ride.setRequestedDate(mRequestedDate);
                        // mUpdatingRide stays true until the patch answers. While it is set, the
                        // VEHICLE step waits behind the updating loader (see resumeVehicleStep).
                        mUpdatingRide = true;

                        Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException exception) {
                                final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> handlePatchError(apiError, exception));
                            }

                            // Any failure first hides the loader and releases a waiting vehicle
                            // step without moving it on. A 409 offers the next possible time as in
                            // the dismiss handler, and other errors clear mUpdatingRide.
                            private void handlePatchError(APIError apiError, IOException exception) {
                                Log.e(TAG, "onError: " + apiError);
                                hideLoader("loading");
                                resumeVehicleStep(false);
                                if (apiError != null) {
                                    if (apiError.getStatusCode().intValue() == 409) {
                                        final DateTime next = DateTime.parse(apiError.getNextPossibility(), sReadFormat);
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString("error_next_possibility") + " " + next.toString(sDateFormat))
                                                .setPositiveButton(getString("ok"), (dialog, which) -> confirmNextPossibility(next, dialog, which))
                                                .setCancelable(false).show();
                                    } else {
                                        showError(apiError);
                                        mUpdatingRide = false;
                                    }
                                } else {
                                    showError(exception);
                                    mUpdatingRide = false;
                                }
                            }

                            private void confirmNextPossibility(DateTime next, DialogInterface dialog, int which) {
                                mMinimalDate = next;
                                backPressed();
                                dialog.dismiss();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                final String string = response.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> handleRideUpdated(string));
                            }

                            // Stores the updated ride, sets its id as the order manager's current
                            // ride, clears the flag, and lets a waiting vehicle step continue.
                            private void handleRideUpdated(String string) {
                                mRide = Utils.fromJson(string, Ride.class);
                                Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                hideLoader("loading");
                                mUpdatingRide = false;
                                resumeVehicleStep(true);
                            }
                        });
                    }
                } else {
                    // Show time select dialog.
                    hideLoader("loading");
                    showDialog();
                }

                break;
            // Needs a chosen destination. Its text goes into the destination row, and if a ride
            // exists the destination is patched on the server. The slide to VEHICLE starts at once
            // without waiting for the answer; the mUpdatingRide flag set here makes the vehicle
            // step wait for it.
            case DESTINATION:
                // Vehicle selection.
                if (mDestinationAddress == null && mDestinationPlace == null) {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                } else {
                    String text = mSearchText.getText().toString().trim();
                    mDestinationText.setText(text);
                    mDestination.setVisibility(View.VISIBLE);

                    if (mRide != null) {
                        if (mDestinationAddress == null && mDestinationPlace != null) {
                            final double latitude = mDestinationPlace.getLatLng().latitude;
                            final double longitude = mDestinationPlace.getLatLng().longitude;
                            final String placeId = mDestinationPlace.getId();
                            final String address = mDestinationPlace.getAddress().toString();
                            final Address destination = new Address(latitude, longitude, placeId, address);
                            ride.setDestination(destination);
                        } else if (mDestinationAddress != null) {
                            ride.setDestination(mDestinationAddress);
                        }

                        showLoader("loading");
                        mUpdatingRide = true;
                        Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException exception) {
                                final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> handleDestinationError(apiError, exception));
                            }

                            private void handleDestinationError(APIError apiError, IOException exception) {
                                if (isLoaderShowing("loading")) hideLoader("loading");
                                resumeVehicleStep(false);
                                if (apiError != null) {
                                    showError(apiError);
                                } else {
                                    showError(exception);
                                }
                                mUpdatingRide = false;
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                final String string = response.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> handleDestinationUpdated(string));
                            }

                            private void handleDestinationUpdated(String string) {
                                mRide = Utils.fromJson(string, Ride.class);
                                mUpdatingRide = false;
                                Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                if (isLoaderShowing("loading")) hideLoader("loading");
                                resumeVehicleStep(true);
                            }
                        });
                    } else if (mDestinationAddress == null || !Utils.isNull(mDestinationAddress.getHouseNumber())) {
                        throw new NullPointerException("je ride is leeg");
                    } else {
                        showMessage(getString("house_number_required"));
                    }

                    // Slides the destination row from the search panel's place to its own. When
                    // the slide ends, the step becomes VEHICLE and the marker is placed on the
                    // destination.
                    nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    mDestinationDivider.setVisibility(View.VISIBLE);
                                    mCurrentStep = Step.VEHICLE;
                                    // The label goes on the button of the current mode: select
                                    // vehicle on the prebook button, complete order on the ASAP
                                    // button.
                                    if (mIsPrebooking) {
                                        mPreBook.setText(getString("button_select_vehicle"));
                                    } else if (!mIsPrebooking) {
                                        mAsapButton.setText(getString("button_complete_order"));
                                    }
                                    mMenuToolbar.setTitle(getString("title_order_summary"));
                                    mSearchText.setText("");
                                    // Locate place on the map again.
                                    if (mDestinationAddress != null) {
                                        LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                        EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                                    } else if (mDestinationPlace != null) {
                                        EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                                    }
                                }
                            });
                }
                break;
            // When no patch is pending and the user is prebooking, the ride's vehicle types are
            // fetched and the user goes to the vehicle picker or the order summary. For ASAP, the
            // app goes straight to the order summary with the seat limit from resources. When a
            // patch is pending, the ordinary loader is swapped for the "updateorder" one, and
            // resumeVehicleStep runs this step again once the patch answers.
            case VEHICLE:
                if (!mUpdatingRide) {
                    final Bundle args = new Bundle();
                    args.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                    args.putString(getString(R.string.bundle_rideid), mRide.getId());
                    showLoader("loading");
                    if (mIsPrebooking) {
                        Backend.getDefault().get("rides", mRide.getId(), "vehicleTypes", new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException exception) {
                                BackgroundExecutor.executeOnMainThread(() -> handleVehicleTypesError(exception));
                            }

                            private void handleVehicleTypesError(IOException exception) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    hideLoader("loading");
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("no_vehicles")).show();
                                }
                                exception.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                final String string = response.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> handleVehicleTypes(string, args));
                            }

                            private void handleVehicleTypes(String string, Bundle args) {
                                final JsonObject json = Utils.fromJson(string, JsonObject.class);
                                Type listType = new TypeToken<ArrayList<VehicleType>>(){}.getType();
                                final ArrayList<VehicleType> vehicleTypes = Utils.fromJson(json.get("vehicleTypes").toString(), listType);

                                if (!mIsPrebooking) {
                                    args.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                                }
                                if (vehicleTypes.isEmpty()) {
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("no_vehicles")).show();
                                } else if (vehicleTypes.size() > 1) {
                                    // Show select vehicle fragment
                                    args.putParcelableArrayList("vehicles", vehicleTypes);
                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_vehicle_fragment, R.id.container, animlist, true, args));
                                } else if (!vehicleTypes.isEmpty()){
                                    final VehicleType vehicleType = vehicleTypes.get(0);
                                    if ("available".equalsIgnoreCase(vehicleType.getAvailability())) {
                                        // Go directly to order summary.
                                        args.putLong(getString(R.string.bundle_price), vehicleTypes.get(0).getAmount());
                                        args.putInt(getString(R.string.vehicle_max), vehicleTypes.get(0).getMaxPeople());
                                        args.putBoolean(getString(R.string.bundle_fixed_price), vehicleTypes.get(0).isFixedAmount());
                                        args.putString(getString(R.string.vehicle_type_id), vehicleTypes.get(0).getIcon());
                                        args.putString(getString(R.string.bundle_vehicle_type), vehicleTypes.get(0).getTag());
                                        args.putString(getString(R.string.bundle_currency_code), vehicleTypes.get(0).getCurrency());
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                                    } else if ("UNAVAILABLE".equalsIgnoreCase(vehicleType.getAvailability())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString("unavailable_vehicle_message"))
                                                .setPositiveButton(getString("ok"), null).show();
                                    } else if ("UNAVAILABLE_AREA".equalsIgnoreCase(vehicleType.getAvailability())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString("unavailable_area_message"))
                                                .setPositiveButton(getString("ok"), null).show();
                                    }
                                } else {
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("no_vehicles")).show();
                                }
                                hideLoader("loading");
                            }
                        });

                    } else { // ASAP
                        args.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
                        args.putBoolean(getString(R.string.isinstant_order), true);
                        args.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                    }
                } else {
                    hideLoader("loading");
                    showLoader("updateorder", getString("dialog_updating_ride"));
                }
                break;
            // Confirms a pickup edit. With a chosen pickup, its text goes into the row and the
            // edit buttons come back. If a ride exists the departure is patched on the server, and
            // the row slides back into place. When the slide ends, the step saved at the start of
            // the edit is restored and the button, title and marker are set for it.
            case EDITPICKUP:
                if (mPickupAddress == null && mPickupPlace == null) {
                    if (mPickupAddress != null && Utils.isNull(mPickupAddress.getHouseNumber())) {
                        showMessage(getString("house_number_required"));
                    } else {
                        Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String text = mSearchText.getText().toString().trim();
                    mPickupText.setText(text);
                    mPickup.setVisibility(View.VISIBLE);
                    mEditDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    if (mRide != null) {
                        if (mPickupAddress == null && mPickupPlace != null) {
                            final double latitude = mPickupPlace.getLatLng().latitude;
                            final double longitude = mPickupPlace.getLatLng().longitude;
                            final String placeId = mPickupPlace.getId();
                            final String address = mPickupPlace.getAddress().toString();
                            final Address departure = new Address(latitude, longitude, placeId, address);
                            ride.setDeparture(departure);
                        } else if (mPickupAddress != null) {
                            ride.setDeparture(mPickupAddress);
                        }
                        mUpdatingRide = true;
                         showLoader("loading");
                         Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                             @Override
                             public void onFailure(Call call, final IOException exception) {
                                 final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                                 BackgroundExecutor.executeOnMainThread(() -> handleDepartureError(apiError, exception));
                             }

                             // Releases a waiting vehicle step, then shows the error on a later
                             // main-thread run; mUpdatingRide is cleared at the end of this
                             // handler.
                             private void handleDepartureError(APIError apiError, IOException exception) {
                                 Log.e(TAG, "onError: " +  apiError);
                                 hideLoader("loading");
                                 resumeVehicleStep(false);
                                 BackgroundExecutor.executeOnMainThread(() -> {
                                     if (apiError != null) {
                                         showError(apiError);
                                     } else {
                                         showError(exception);
                                     }
                                 });
                                 mUpdatingRide = false;
                             }

                             @Override
                             public void onResponse(Call call, Response response) throws IOException {
                                 final String string = response.body().string();
                                 BackgroundExecutor.executeOnMainThread(() -> handleDepartureUpdated(string));
                             }

                             private void handleDepartureUpdated(String string) {
                                 mRide = Utils.fromJson(string, Ride.class);
                                 Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                 mUpdatingRide = false;
                                 if (isLoaderShowing("loading")) hideLoader("loading");
                                 resumeVehicleStep(true);
                             }
                         });
                    }
                    nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mCurrentStep = mPreviousStep;
                                    mArrivalContainer.setVisibility(View.GONE);
                                    mPreBook.setGravity(Gravity.CENTER);
                                    // Locate place on the map again.
                                    if (mPickupAddress != null) {
                                        LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                        EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                                    } else if (mPickupPlace != null) {
                                        EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                                    }
                                    if (mPreviousStep.equals(Step.TIMESELECTION)) {
                                        EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                        mPreBook.setText(getString("button_confirm_time"));
                                    } else if (mPreviousStep.equals(Step.DESTINATION)) {
                                        EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                                        mTimeDivider.setVisibility(View.VISIBLE);
                                        mMenuToolbar.setTitle(getString("title_destination"));
                                        mPreBook.setText(getString("button_confirm_destination"));
                                        mSearchedTitle.setText(getString("destination"));
                                        mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                                        mSearchText.setText("");
                                        mSearch.setVisibility(View.VISIBLE);
                                    } else if (mPreviousStep.equals(Step.VEHICLE)) {
                                        mTimeDivider.setVisibility(View.VISIBLE);
                                        mMenuToolbar.setTitle(getString("title_order_summary"));
                                        mPreBook.setText(getString("button_select_vehicle"));
                                    }
                                }
                            });
                }
                break;
            // Confirms a time edit. The screen returns to the saved step at once, without
            // animation, and the time in mRequestedDate is patched onto the ride.
            case EDITTIME:
                mTime.setVisibility(View.VISIBLE);
                mCurrentStep = mPreviousStep;
                mTimeDivider.setVisibility(View.VISIBLE);
                if (mPreviousStep.equals(Step.DESTINATION)) {
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    mPreBook.setText(getString("button_confirm_destination"));
                    mSearchText.setText("");
                } else if (mPreviousStep.equals(Step.VEHICLE)) {
                    mDestinationDivider.setVisibility(View.VISIBLE);
                    mPreBook.setText(getString("button_select_vehicle"));
                    mMenuToolbar.setTitle(getString("title_order_summary"));
                    mSearch.setVisibility(View.GONE);
                }
                if (mRide != null) {
                    ride.setRequestedDate(mRequestedDate);
                    mUpdatingRide = true;
                    showLoader("loading");
                    Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException exception) {
                            final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                            BackgroundExecutor.executeOnMainThread(() -> handlePatchError(apiError, exception));
                        }

                        // Same handling as the TIMESELECTION patch. The loader is hidden, a
                        // waiting vehicle step is released, and a 409 offers the next possible
                        // time in a dialog that cannot be cancelled.
                        private void handlePatchError(APIError apiError, IOException exception) {
                            Log.e(TAG, "onError: " + apiError);
                            hideLoader("loading");
                            resumeVehicleStep(false);
                            if (apiError != null) {
                                if (apiError.getStatusCode().intValue() == 409) {
                                    final DateTime next = DateTime.parse(apiError.getNextPossibility(), sReadFormat);
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(getString("error_next_possibility") + " " + next.toString(sDateFormat))
                                            .setPositiveButton(getString("ok"), (dialog, which) -> confirmNextPossibility(next, dialog, which))
                                            .setCancelable(false).show();
                                } else {
                                    showError(apiError);
                                    mUpdatingRide = false;
                                }
                            } else {
                                showError(exception);
                                mUpdatingRide = false;
                            }
                        }

                        private void confirmNextPossibility(DateTime next, DialogInterface dialog, int which) {
                            mMinimalDate = next;
                            backPressed();
                            dialog.dismiss();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String string = response.body().string();
                            BackgroundExecutor.executeOnMainThread(() -> handleRideUpdated(string));
                        }

                        private void handleRideUpdated(String string) {
                            mRide = Utils.fromJson(string, Ride.class);
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) hideLoader("loading");
                            resumeVehicleStep(true);
                        }
                    });
                }
                break;
            // Confirms a destination edit the same way as a pickup edit. The row text and edit
            // buttons are restored, the destination is patched if a ride exists, and the row
            // slides back. The saved step and the destination marker then return.
            case EDITDESTINATION:
                if (mDestinationPlace == null && mDestinationAddress == null) {
                    if (mDestinationAddress != null && Utils.isNull(mDestinationAddress.getHouseNumber())) {
                        showMessage(getString("house_number_required"));
                    } else {
                        Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String text = mSearchText.getText().toString().trim();
                    mDestinationText.setText(text);
                    mDestination.setVisibility(View.VISIBLE);
                    mEditPickup.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    if (mRide != null) {
                        if (mDestinationAddress == null && mDestinationPlace != null) {
                            final double latitude = mDestinationPlace.getLatLng().latitude;
                            final double longitude = mDestinationPlace.getLatLng().longitude;
                            final String placeId = mDestinationPlace.getId();
                            final String address = mDestinationPlace.getAddress().toString();
                            final Address destination = new Address(latitude, longitude, placeId, address);
                            ride.setDestination(destination);
                        } else if (mDestinationAddress != null) {
                            ride.setDestination(mDestinationAddress);
                        }
                        mUpdatingRide = true;
                         showLoader("loading");
                         Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                             @Override
                             public void onFailure(Call call, final IOException exception) {
                                 final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                                 BackgroundExecutor.executeOnMainThread(() -> handleDestinationError(apiError, exception));
                             }

                             private void handleDestinationError(APIError apiError, IOException exception) {
                                 Log.e(TAG, "onError: " +  apiError);
                                 hideLoader("loading");
                                 resumeVehicleStep(false);
                                 BackgroundExecutor.executeOnMainThread(() -> {
                                     if (apiError != null) {
                                         showError(apiError);
                                     } else {
                                         showError(exception);
                                     }
                                 });
                                 mUpdatingRide = false;
                             }

                             @Override
                             public void onResponse(Call call, Response response) throws IOException {
                                 final String string = response.body().string();
                                 BackgroundExecutor.executeOnMainThread(() -> handleDestinationUpdated(string));
                             }

                             private void handleDestinationUpdated(String string) {
                                 mRide = Utils.fromJson(string, Ride.class);
                                 Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                 mUpdatingRide = false;
                                 if (isLoaderShowing("loading")) hideLoader("loading");
                                 resumeVehicleStep(true);
                             }
                         });
                    }
                    nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    mCurrentStep = mPreviousStep;
                                    // Locate place on the map again.
                                    if (mDestinationAddress != null) {
                                        LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                        EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                                    } else if (mDestinationPlace != null) {
                                        EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                                    }
                                    if (mPreviousStep.equals(Step.VEHICLE)) {
                                        mDestinationDivider.setVisibility(View.VISIBLE);
                                        mMenuToolbar.setTitle(getString("title_order_summary"));
                                        mPreBook.setText(getString("button_select_vehicle"));
                                    }
                                }
                            });
                }
                break;
        }
    }

    /**
     * Asks the server whether the chosen pickup or destination is allowed before moving on. The
     * pickup steps check the pickup and the destination steps check the destination, using a Place
     * only when there is no Address. The body is
     * {"gpsPoint":{"lat":..,"lng":..},"type":"departure"}, or "destination". An allowed answer
     * calls nextStep. Otherwise the server's warning is shown, and at the first step the ASAP
     * button is hidden and the prebook button shown. With no point, or in any other step, the
     * wrong-place toast appears.
     */
    public void validateLocation() {
        final JsonObject json;
        String typeName = null;
        POI.LatLng latLng = null;
        if (mCurrentStep == Step.PICKUPLOCATION || mCurrentStep == Step.EDITPICKUP) {
            if (mPickupAddress == null && mPickupPlace != null) {
                typeName = "departure";
                latLng = new POI.LatLng();
                // The coordinates are narrowed to float for POI.LatLng, which keeps about seven
                // significant digits, so 12.3456789 becomes about 12.345679.
                latLng.setLatitude((float)mPickupPlace.getLatLng().latitude);
                latLng.setLongitude((float)mPickupPlace.getLatLng().longitude);
            } else if (mPickupAddress == null) {
                typeName = null;
            } else {
                typeName = "departure";
                latLng = new POI.LatLng();
                latLng.setLatitude(mPickupAddress.getLatitude().floatValue());
                latLng.setLongitude(mPickupAddress.getLongitude().floatValue());
            }
        } else if (mCurrentStep == Step.DESTINATION || mCurrentStep == Step.EDITDESTINATION) {
            if (mDestinationAddress == null && mDestinationPlace != null) {
                typeName = "destination";
                latLng = new POI.LatLng();
                latLng.setLatitude((float)mDestinationPlace.getLatLng().latitude);
                latLng.setLongitude((float)mDestinationPlace.getLatLng().longitude);
            } else if (mDestinationAddress != null) {
                typeName = "destination";
                latLng = new POI.LatLng();
                latLng.setLatitude(mDestinationAddress.getLatitude().floatValue());
                latLng.setLongitude(mDestinationAddress.getLongitude().floatValue());
            } else {
                typeName = null;
            }
        }

        if (latLng != null && typeName != null) {
            json = new JsonObject();
            final JsonObject gpsSubjectPoint = new JsonObject();
            gpsSubjectPoint.addProperty("lat", latLng.getLatitude());
            gpsSubjectPoint.addProperty("lng", latLng.getLongitude());
            json.add("gpsPoint", gpsSubjectPoint);
            json.addProperty("type", typeName);

            Backend.getDefault().post("rides", json, "validateLocationPolicy", new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String string = response.body().string();
                    final JsonObject jsonObject = Utils.fromJson(string, JsonObject.class);
                    BackgroundExecutor.executeOnMainThread(() -> handleValidation(jsonObject));
                }

                private void handleValidation(JsonObject jsonObject) {
                    // allowed must be present and true; a missing field counts as not allowed.
                    if (jsonObject.has("allowed") && jsonObject.get("allowed").getAsBoolean()) {
                        nextStep();
                    } else {
                        if (mCurrentStep == Step.PICKUPLOCATION) {
                            mAsapButtonContainer.setVisibility(View.GONE);
                            mPreBookContainer.setVisibility(View.VISIBLE);
                        }
                        // The warning value is used as the key of a text resource and looked up by
                        // the string-keyed getString.
                        showMessage(getString(jsonObject.get("warning").getAsString()));
                    }
                }

                @Override
                public void onFailure(Call call, IOException exception) {
                }
            });
        } else {
            Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Slides a summary row between two Y positions while hiding the search panel. Three animators
     * share the animation_normal duration. The first slides the search panel over the same range.
     * The second fades the panel from opaque to clear, then hides it and puts it back at mSearchY
     * at full opacity, ready to be shown again. The third slides the given row and carries the
     * caller's listener. The row is passed as Object because ObjectAnimator sets its Y property by
     * name.
     */
    private void nextStepAnimation(Object object, float animValue1, float animValue2, Animator.AnimatorListener listener) {
        // Animate slide search view
        ObjectAnimator searchAnim = ObjectAnimator.ofFloat(mSearch, "Y", animValue1, animValue2);
        searchAnim.setDuration(getResources().getInteger(R.integer.animation_normal)).start();
        // Animate alpha of search view
        searchAnim = ObjectAnimator.ofFloat(mSearch, "alpha", 1.0f, 0.0f);
        searchAnim.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mSearch.setVisibility(View.INVISIBLE);
                        mSearch.setY(mSearchY);
                        mSearch.setAlpha(1f);
                    }
                });
        searchAnim.start();
        // Animate slide pickup or destination view

        final ObjectAnimator animator = ObjectAnimator.ofFloat(object, "Y", animValue1, animValue2);
        animator.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(listener);
        animator.start();
    }

    /**
     * Mirror of nextStepAnimation for starting an edit. The search panel fades in from clear to
     * opaque instead of out, and at the end it is placed at mSearchY and made visible.
     */
    private void editAnimation(Object object, float animValue1, float animValue2, Animator.AnimatorListener listener) {
        // Animate slide search view
        ObjectAnimator searchAnim = ObjectAnimator.ofFloat(mSearch, "Y", animValue1, animValue2);
        searchAnim.setDuration(getResources().getInteger(R.integer.animation_normal)).start();
        // Animate alpha of search view
        searchAnim = ObjectAnimator.ofFloat(mSearch, "alpha", 0.0f, 1.0f);
        searchAnim.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mSearch.setY(mSearchY);
                    mSearch.setVisibility(View.VISIBLE);
                }
            });
        searchAnim.start();
        // Animate slide pickup or destination view

        final ObjectAnimator animator = ObjectAnimator.ofFloat(object, "Y", animValue1, animValue2);
        animator.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(listener);
        animator.start();
    }

    /**
     * Builds a new time picker with the cancel and dismiss handlers, sets its lower bound and
     * shows it. The bound starts at now. When there is a current order, the server's minimal
     * request date for it is fetched and parsed in sReadFormat. That date is moved to the fixed
     * time zone, raised to now if it is already past, and given three more minutes. For example, a
     * server time of 10:00 fetched at 10:05 gives 10:08, and 10:30 gives 10:33.
     */
    private void showDialog() {
        mDialog = new PickTimeDialog(getActivity(), R.style.PickTimeDialogStyle);
        mDialog.setOnCancelListener(dialog -> onTimeDialogCancel(dialog));
        mDialog.setOnShowListener(dialog -> {
        });
        mDialog.setOnDismissListener(dialog -> onTimeDialogDismiss(dialog));
        if (mMinimalDate == null) {
            mMinimalDate = DateTime.now();
        }
        showLoader("loading");
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            Backend.getDefault().get("orders", OrderManager.getInstance().getCurrentOrder().getId(), "minimalRequestdate", new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException exception) {
                        final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                        if (apiError != null) {
                            // On this message a new ride is created and the minimal date is asked
                            // for once more. The result then sets the bound and shows the picker,
                            // as on the direct path.
                            if ("must specify an id or data".equalsIgnoreCase(apiError.getMessage())) {
                                Backend.getDefault().getOrderManager().newRide(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException exception) {
                                        hideLoader("loading");
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        Backend.getDefault().get("orders", OrderManager.getInstance().getCurrentOrder().getId(), "minimalRequestdate", new Callback() {
                                            @Override
                                            public void onFailure(Call call, final IOException exception) {
                                                final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                                                BackgroundExecutor.executeOnMainThread(() -> handleMinimalDateError(apiError, exception));
                                            }

                                            private void handleMinimalDateError(APIError apiError, IOException exception) {
                                                hideLoader("loading");
                                                if (apiError != null) {
                                                    showError(apiError);
                                                } else {
                                                    showError(exception);
                                                }
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                final String string = response.body().string();
                                                BackgroundExecutor.executeOnMainThread(() -> applyMinimalDate(string));
                                            }

                                            private void applyMinimalDate(String string) {
                                                final JsonObject jsonObject = Utils.fromJson(string, JsonObject.class);
                                                DateTime datetime = DateTime.parse(jsonObject.get("time").getAsString(), sReadFormat).withZone(DateTimeZone.forID("Europe/Amsterdam"));
                                                if (datetime != null) {
                                                    if (datetime.isBefore(DateTime.now().withZone(DateTimeZone.forID("Europe/Amsterdam")))) {
                                                        datetime = DateTime.now().withZone(DateTimeZone.forID("Europe/Amsterdam"));
                                                    }
                                                    datetime = datetime.plusMinutes(3);
                                                    hideLoader("loading");
                                                    mMinimalDate = datetime;
                                                }

                                                mDialog.setmMinimalDate(mMinimalDate);
                                                mDialog.show();
                                            }
                                        });
                                    }
                                }, false);
                            } else {
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    hideLoader("loading");
                                    showError(apiError);
                                });
                            }
                        } else {
                            BackgroundExecutor.executeOnMainThread(() -> {
                                hideLoader("loading");
                                showError(exception);
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String string = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> applyMinimalDate(string));
                    }

                    private void applyMinimalDate(String string) {
                        final JsonObject jsonObject = Utils.fromJson(string, JsonObject.class);
                        DateTime datetime = DateTime.parse(jsonObject.get("time").getAsString(), sReadFormat).withZone(DateTimeZone.forID("Europe/Amsterdam"));
                        if (datetime != null) {
                            if (datetime.isBefore(DateTime.now().withZone(DateTimeZone.forID("Europe/Amsterdam")))) {
                                datetime = DateTime.now().withZone(DateTimeZone.forID("Europe/Amsterdam"));
                            }
                            datetime = datetime.plusMinutes(3);
                            hideLoader("loading");
                            mMinimalDate = datetime;
                        }
                        mDialog.setmMinimalDate(mMinimalDate);
                        mDialog.show();
                    }
                });
        }
    }

    /**
     * Receives an address for the current step, delivered on the main thread in posting order. A
     * geocoder Address is copied field by field into a new model Address for the pickup or the
     * destination, depending on the step. A ready model Address is assigned as it is, and the map
     * moves to it. With neither, the search field is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(OrderAddressEvent event) {
        if (event.mAddress != null) {
            final android.location.Address address = event.mAddress;
            Address addressModel = new Address();
            if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                if (event.mAddress != null) {
                    mPickupAddress = new Address();
                    // The city comes from the locality, or from the sub-locality when there is no
                    // locality. Each other field is copied only when Utils.isNull does not reject
                    // it.
                    if (address.getLocality() != null) {
                        mPickupAddress.setCity(address.getLocality());
                    } else if (address.getSubLocality() != null) {
                        mPickupAddress.setCity(address.getSubLocality());
                    }
                    if (!Utils.isNull(address.getThoroughfare())) {
                        mPickupAddress.setStreetName(address.getThoroughfare());
                    }
                    if (!Utils.isNull(address.getPostalCode())) {
                        mPickupAddress.setPostalCode(address.getPostalCode());
                    }
                    if (!Utils.isNull(address.getSubThoroughfare())) {
                        mPickupAddress.setHouseNumber(address.getSubThoroughfare());
                    }
                    if (!Utils.isNull(address.getCountryCode())) {
                        mPickupAddress.setCountryCode(address.getCountryCode());
                    }
                    if (!Utils.isNull(address.getLatitude())) {
                        mPickupAddress.setLatitude(address.getLatitude());
                    }
                    if (!Utils.isNull(address.getLongitude())) {
                        mPickupAddress.setLongitude(address.getLongitude());
                    }
                    if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                        mPickupAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                    }
                    addressModel = mPickupAddress;
                }
            } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                if (event.mAddress != null) {
                    mDestinationAddress = new Address();
                    if (address.getLocality() != null) {
                        mDestinationAddress.setCity(address.getLocality());
                    } else if (address.getSubLocality() != null) {
                        mDestinationAddress.setCity(address.getSubLocality());
                    }
                    if (!Utils.isNull(address.getThoroughfare())) {
                        mDestinationAddress.setStreetName(address.getThoroughfare());
                    }
                    if (!Utils.isNull(address.getPostalCode())) {
                        mDestinationAddress.setPostalCode(address.getPostalCode());
                    }
                    if (!Utils.isNull(address.getSubThoroughfare())) {
                        mDestinationAddress.setHouseNumber(address.getSubThoroughfare());
                    }
                    if (!Utils.isNull(address.getCountryCode())) {
                        mDestinationAddress.setCountryCode(address.getCountryCode());
                    }
                    if (!Utils.isNull(address.getLatitude())) {
                        mDestinationAddress.setLatitude(address.getLatitude());
                    }
                    if (!Utils.isNull(address.getLongitude())) {
                        mDestinationAddress.setLongitude(address.getLongitude());
                    }
                    addressModel = mDestinationAddress;
                }
                if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                    mDestinationAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                }
            }
            // Outside the pickup and destination steps, addressModel stays the new empty Address,
            // so the field shows that empty model's line.
            final String text = addressModel.getAddressLine();
            mSearchText.setText(text);
        } else if (event.mAddressModel != null) {
            if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                mPickupAddress = event.mAddressModel;
            } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                mDestinationAddress = event.mAddressModel;
            }
            EventBus.getDefault().post(new MapCameraEvent(new LatLng(event.mAddressModel.getLatitude(), event.mAddressModel.getLongitude())));
            mSearchText.setText(event.mAddressModel.getAddressLine());
        } else {
            mSearchText.setText("");
        }
    }

    /**
     * A showing time picker is closed first, which runs its dismiss handler. Otherwise the back
     * press is handled here unless the event says it was already handled (mDidBack).
     */
    @Subscribe
    public void onEvent(OrderBackEvent orderBack) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        } else {
            if (!orderBack.mDidBack) {
                backPressed();
            }
        }
    }

    /**
     * Edits the time only while prebooking and while no other edit is running. The current step is
     * saved, EDITTIME is entered, the dividers and time row are hidden, and the picker opens; its
     * dismiss or cancel then moves the flow on or back.
     */
    private void onEditTimeClick(View view) {
        if (mIsPrebooking) {
            if (!mCurrentStep.equals(Step.EDITTIME) && !mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                mPreviousStep = mCurrentStep;
                mCurrentStep = Step.EDITTIME;
                mTimeDivider.setVisibility(View.GONE);
                mDestinationDivider.setVisibility(View.GONE);
                showDialog();
                mTime.setVisibility(View.GONE);
            } else {
                Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts a destination edit the same way as a pickup edit. The row slides to the search
     * panel's place, and the panel takes the destination text and colour. The current destination,
     * place and step are saved for backPressed, and the destination marker is removed.
     */
    private void onEditDestinationClick(View view) {
        if (!mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITPICKUP) && !mCurrentStep.equals(Step.EDITTIME)) {
            EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
            mDestinationDivider.setVisibility(View.GONE);
            editAnimation(mDestination,mDestination.getY(), mSearch.getY(), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mMenuToolbar.setTitle(getString("title_destination"));
                    mSearchedTitle.setText(getString("destination"));
                    mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                    mSearchText.setText(mDestinationText.getText());
                    if (mSearch.getVisibility() != View.VISIBLE) {
                        mSearch.setVisibility(View.VISIBLE);
                    }
                    // Check if there was a previous destination.
                    if (mDestinationAddress != null) {
                        mPreviousAddress = mDestinationAddress;
                    }
                    if (mDestinationPlace != null) {
                        mPreviousPlace = mDestinationPlace;
                    }
                    mPreviousStep = mCurrentStep;
                    mCurrentStep = Step.EDITDESTINATION;
                    mDestination.setVisibility(View.INVISIBLE);
                    mEditPickup.setVisibility(View.GONE);
                    mEditTime.setVisibility(View.GONE);
                    if (mIsPrebooking) {
                        mPreBook.setText(getString("button_confirm_destination"));
                    } else {
                        mAsapButton.setText(getString("button_confirm_destination"));
                    }
                    EventBus.getDefault().post(new RemoveMarkerEvent(false));
                }
            });
        } else {
            Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets other screens ask for an ETA at a coordinate; getEta handles the answer.
     */
    @Subscribe
    public void onEvent(EventGetEta event) {
        getEta(new LatLng(event.getLatitude(), event.getLongitude()));
    }

    /**
     * Drops focus from the search field and hides the keyboard when another part of the app asks
     * for it.
     */
    @Subscribe
    public void onEvent(SearchClearFocusEvent event) {
        mSearchText.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    /**
     * Keeps the map centre from the last bounds change; a filter adapter receives it only when the
     * adapter is first built.
     */
    @Subscribe
    public void onEvent(BoundsEvent event) {
        mLoc = event.center;
    }

    /**
     * Switches the filter list's empty view between its loader view and its empty text, as the
     * event requests.
     */
    @Subscribe
    public void onEvent(EmptyViewEvent event) {
        if (event.isShowLoader()) {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.GONE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.GONE);
        }
    }

    /**
     * Passes the device location from the location service to the filter adapter.
     */
    private void updateFilterLocation(Location location) {
        mFilterAdapter.setLatitude(location.getLatitude());
        mFilterAdapter.setLongitude(location.getLongitude());
    }

    /**
     * Each add rewrites the whole list into preferences as Gson JSON under the recent key.
     * mRecentItems must already be non-null.
     */
    private void recentAdd(Object item) {
        // Insert at first position.
        mRecentItems.add(0, item);
        // Remove items beyond the limit.
        if (mRecentItems.size() > 20) {
            for (int i = 19; i < mRecentItems.size(); i++) {
                mRecentItems.remove(i);
            }
        }
        // Persist the list.
        Application.setPrefString(R.string.recent,new Gson().toJson(mRecentItems));
    }

    /**
     * Reports whether an item is already in the recent list. POIs match on exactly equal GPS
     * latitude and longitude. Addresses match on equal latitude and longitude values, and a
     * matching Address is also replaced by the new item at the front. Returning right after that
     * change keeps the for-each iterator from going on over the modified list.
     */
    private boolean recentContains(Object item) {
        for (Object obj: mRecentItems) {
            if (obj instanceof POI && item instanceof POI) {
                if (((POI)obj).getGps().getLatitude() == ((POI)item).getGps().getLatitude() &&
                        ((POI)obj).getGps().getLongitude() == ((POI)item).getGps().getLongitude()) {
                    return true;
                }
            } else if (obj instanceof Address && item instanceof Address) {
                final Address recentAddress = (Address) obj;
                if (recentAddress.getLatitude() == null && recentAddress.getLatitude() != null) {
                    recentAddress.setLatitude("" + recentAddress.getLatitude());
                }
                if (recentAddress.getLongitude() == null && recentAddress.getLongitude() != null) {
                    recentAddress.setLongitude("" + recentAddress.getLongitude());
                }
                if (recentAddress.getLatitude().equals(((Address)item).getLatitude()) &&
                        recentAddress.getLongitude().equals(((Address)item).getLongitude())) {
                    mRecentItems.remove(obj);
                    mRecentItems.add(0, item);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as updateFilterLocation; used when the nearby chip replaces another chip.
     */
    private void refreshFilterLocation(Location location) {
        mFilterAdapter.setLatitude(location.getLatitude());
        mFilterAdapter.setLongitude(location.getLongitude());
    }

    /**
     * Runs 1.5 seconds after a recent-filter tap. If there are no rows, the empty view is
     * detached, so the list no longer shows or hides it.
     */
    private void clearEmptyViewIfNoResults() {
        if (mFilterAdapter.getCount() <= 0) {
            mFilterList.setEmptyView(null);
        }
    }
}
