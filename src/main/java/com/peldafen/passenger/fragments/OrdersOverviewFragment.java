/*
 * Shows the user's rides in an expandable list, with active rides fetched once and past rides
 * paged five at a time as the user scrolls to the bottom. onActivityCreated creates the adapter
 * and calls getActiveRides; its success handler stores the active rides and chains into
 * getPastRides. The loader shown there is hidden when the past-ride request finishes, or when
 * either request fails. canLoad is the paging gate shared by the scroll listener and getPastRides.
 * The listener clears it before fetching, and it is set again after a failure or after a page with
 * at least one ride. Tapping a ride opens the active-ride screen with that ride in its arguments,
 * and tapping the empty view opens the main menu.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.gson.reflect.TypeToken;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class OrdersOverviewFragment extends BaseFragment {

    private ExpandableListView mList;
    private ViewGroup mRootView;
    private RidesAdapter mAdapter;
    private MenuToolbar mMenuToolbar;
    private CardView mEmptyView;
    /**
     * Starts false, so scrolling cannot trigger paging until the first past page has returned
     * rides.
     */
    private boolean canLoad;

    private void openMenu(View view) {
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, this.animlist, false));
    }

    /**
     * Passes the tapped ride as a Serializable under the bundle_ride key. Returning true marks the
     * click as handled.
     */
    private boolean onRideClicked(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final Bundle args = new Bundle();
        final Ride selectedRide = mAdapter.getChild(groupPosition, childPosition);
        args.putSerializable(getString(R.string.bundle_ride), selectedRide);
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_active_ride_fragment, R.id.container, this.animlist, true, args));
        return true;
    }

    public static OrdersOverviewFragment getInstance() {
        return new OrdersOverviewFragment();
    }

    public void getActiveRides() {
        final ArrayList<String> parameters = new ArrayList<>();
        parameters.add("filter");

        final ArrayList<String> values = new ArrayList<>();
        // Filter: rides of the current user whose status is matching, accepted, processing,
        // started or active, oldest requested first, with the order's payments and payment method
        // included.
        values.add(String.format("{\"order\":\"requestedDate ASC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":[\"matching\",\"accepted\",\"processing\",\"started\",\"active\"]},\"userId\":\"%s\"}}", Backend.getDefault().getUserManager().getCurrentUserId()));

        Backend.getDefault().get("rides", parameters, values, new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException exception) {
                // A failed active-ride request never reaches getPastRides, so canLoad stays false
                // and scrolling cannot start paging.
                final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (apiError != null) {
                        showError(apiError);
                    } else {
                        showError(exception);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
                final String json = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> {
                    final ArrayList<Ride> data = Utils.fromJson(json, new TypeToken<ArrayList<Ride>>() {
                    }.getType());
                    // Copies the payment method's tag onto each ride only when the whole order →
                    // payments → paymentMethod chain is present. Rides missing any link are left
                    // untouched.
                    for (final Ride ride : data) {
                        if (ride.getOrder() != null && ride.getOrder().getPayments() != null && ride.getOrder().getPayments().getPaymentMethod() != null) {
                            ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                        }
                    }
                    mAdapter.setActiveRidesData(data);
                    // Past rides are requested only after the active rides are stored, which keeps
                    // the two requests in sequence.
                    getPastRides();
                });
            }
        });
    }

    /**
     * Without an adapter there is nowhere to put results, so it only hides the loader that
     * onActivityCreated showed.
     */
    public void getPastRides() {
        if (mAdapter == null) {
            hideLoader("loading");
            return;
        }
        // The skip equals the number of past rides already held, so each page continues after the
        // earlier ones. For example, with 10 past rides loaded, skip 10 and limit 5 ask for the
        // 11th to 15th newest finished or canceled rides.
        final int currentCount = mAdapter.getPastCount();

        final ArrayList<String> parameters = new ArrayList<>();
        parameters.add("filter");

        final ArrayList<String> values = new ArrayList<>();
        values.add(String.format("{\"skip\":\"%d\",\"limit\":\"5\",\"order\":\"requestedDate DESC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":[\"completed\",\"canceled\",\"canceled_passenger\",\"canceled_driver\"]},\"userId\":\"%s\"}}", currentCount, Backend.getDefault().getUserManager().getCurrentUserId()));

        Backend.getDefault().get("rides", parameters, values, new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException exception) {
                final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                // Reopens the gate after a failure so a later scroll can retry; the scroll
                // listener still waits while an error is showing.
                canLoad=true;
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (apiError != null) {
                        showError(apiError);
                    } else {
                        showError(exception);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
                final String json = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> {
                    final ArrayList<Ride> data = Utils.fromJson(json, new TypeToken<ArrayList<Ride>>() {
                    }.getType());
                    for (final Ride ride : data) {
                        if (ride.getOrder() != null && ride.getOrder().getPayments() != null && ride.getOrder().getPayments().getPaymentMethod() != null) {
                            ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                        }
                    }
                    mAdapter.setPastRidesData(data);
                    // Attaches the adapter and expands every group only if no adapter is attached
                    // yet. Groups are expanded only at attach time, here or in onActivityCreated.
                    if (mAdapter != null && mList != null && mList.getAdapter() == null) {
                        mList.setAdapter(mAdapter);
                        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                            mList.expandGroup(i);
                        }
                    }

                    // An empty page leaves canLoad false, which ends paging for this view.
                    if (data.size() > 0) {
                        canLoad = true;
                    }
                    hideLoader("loading");
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips all setup when the activity is missing or finishing, so no request is sent.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        showLoader("loading");
        // onDestroyView clears the views but not mAdapter. A recreated view therefore reuses the
        // adapter, and getPastCount continues from the rides it already holds.
        if (mAdapter == null) {
            mAdapter = new RidesAdapter(getActivity());
        }
        getActiveRides();
        // Attaches the adapter right away while the requests run, so the matching check in
        // getPastRides normally finds it already set.
        if (mAdapter != null && mList.getAdapter() == null) {
            mList.setAdapter(mAdapter);
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mList.expandGroup(i);
            }
        }
        // The empty view (no history plus a booking button) is shown while the adapter has no
        // items.
        mList.setEmptyView(mEmptyView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_orders_overview, container, false);
        mList = mRootView.findViewById(R.id.orders_overview_list);
        mMenuToolbar = mRootView.findViewById(R.id.menu_toolbar);
        mMenuToolbar.setTitle(getString("title_orders_overview"));
        ((TextView)mRootView.findViewById(R.id.emptytext)).setText(getString("no_history"));
        ((TextView)mRootView.findViewById(R.id.button)).setText(getString("book_first_ride"));
        mEmptyView= mRootView.findViewById(R.id.emptyview);
        mEmptyView.setOnClickListener((View view) -> openMenu(view));
        mList.setOnChildClickListener((ExpandableListView parent, View v, int groupPosition, int childPosition, long id) -> onRideClicked(parent, v, groupPosition, childPosition, id));

        // Returning false leaves group clicks to the list's default expand and collapse handling.
        mList.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id) ->  false);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int i) {
            }

            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Fires once the last item is visible; for example, first 3 plus 7 visible equals
                // a total of 10. Clearing canLoad before the request stops the repeated scroll
                // callbacks from sending duplicate page requests.
                if (firstVisibleItem + visibleItemCount == totalItemCount && canLoad && !isErrorShowing()) {
                    canLoad = false;
                    getPastRides();
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops the view references; mEmptyView and mAdapter are kept.
        super.onDestroyView();
        mRootView = null;
        mList = null;
        mMenuToolbar = null;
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
