/*
 * Shows a list of vehicle types under a back-mode toolbar and turns a tap on one into navigation
 * to the order summary. The list comes from the "vehicles" parcelable list in the fragment
 * arguments, or from setData, and is held in mAdapter, which outlives the view so it can be
 * reattached when the view is rebuilt. A tap on an available vehicle writes its tag, price,
 * passenger range, fixed-price flag, icon and currency into the arguments Bundle and posts a
 * sticky NavigationEvent. A tap on a vehicle marked "unavailable_time" that has an ETP first
 * fetches the ride, then patches its requested date to that ETP and turns on-demand off, and only
 * then navigates the same way.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.VehicleAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class VehicleFragment extends BaseFragment {
    private MenuToolbar mMenuToolbar;
    private ListView mVehicleItems;
    /**
     * Kept through onDestroyView, unlike the view fields, so a fragment that returns reuses the
     * loaded list instead of reading the arguments again.
     */
    private VehicleAdapter mAdapter;
    private ViewGroup mRootView;
    /**
     * Read from the arguments in onActivityCreated and passed on unchanged on the available path;
     * the ETP path always sends false instead.
     */
    private boolean mIsAsapBooking;

    public static VehicleFragment getInstance() {
        return new VehicleFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops here when the fragment is detached or its activity is closing, because the toolbar
        // and arguments below need a live host.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setTitle(getString("title_pick_vehicle"));

        // Assumes arguments were set, as showFragment does whenever its event carries a Bundle;
        // with none, this call throws.
        mIsAsapBooking = getArguments().getBoolean(getString(R.string.bundle_is_asap_booking), false);

        // A non-empty adapter from an earlier view is reattached; otherwise the list is built from
        // the "vehicles" arguments, and with no such list the ListView stays empty.
        if (mAdapter != null && !mAdapter.isEmpty()) {
            mVehicleItems.setAdapter(mAdapter);
        } else {
            if (getArguments().getParcelableArrayList("vehicles") != null) {
                setData(getArguments().getParcelableArrayList("vehicles"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_vehicle, container, false);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        mVehicleItems = (ListView) mRootView.findViewById(R.id.vehicle_list);
        mVehicleItems.setOnItemClickListener((l, v, position, id) -> {
            onVehicleItemClick(l, v, position, id);
        });
        return mRootView;
    }

    private void onVehicleItemClick(AdapterView l, View v, int position, long id) {
        // Rows whose view is disabled do nothing when tapped.
        if (!v.isEnabled()) {
            return;
        }

        // args is this fragment's own arguments Bundle, so every put below also changes this
        // fragment's arguments, and the same Bundle goes to the next screen.
        final Bundle args = getArguments();
        args.putString(getString(R.string.bundle_orderid), getArguments().getString(getString(R.string.bundle_orderid)));
        args.putString(getString(R.string.bundle_rideid), getArguments().getString(getString(R.string.bundle_rideid)));
        final VehicleType item = mAdapter.getItem(position);
        // Availability is matched without regard to case; any other value, or "unavailable_time"
        // without an ETP, makes the tap do nothing.
        if ("available".equalsIgnoreCase(item.getAvailability())) {
            if (item.isAlternative()) {
                // For an alternative vehicle, only the first supplier's company id is sent.
                args.putString(getString(R.string.bundle_alternative_supplier_id), item.getSupplier().get(0).getCompanyId());
            }
            args.putString(getString(R.string.bundle_vehicle_type), item.getTag());
            // When Utils.isNull reports the amount as missing, price 0 is stored, so bundle_price
            // always holds a long.
            if(!Utils.isNull(item.getAmount())) {
                args.putLong(getString(R.string.bundle_price), item.getAmount());
            } else {
                args.putLong(getString(R.string.bundle_price), 0);
            }
            if (getArguments().containsKey(getString(R.string.isinstant_order))) {
                args.putBoolean(getString(R.string.isinstant_order), getArguments().getBoolean(getString(R.string.isinstant_order)));
            }
            args.putInt(getString(R.string.vehicle_max), item.getMaxPeople());
            args.putInt(getString(R.string.vehicle_min), item.getMinPeople());
            args.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
            args.putString(getString(R.string.vehicle_type_id), item.getIcon());
            args.putBoolean(getString(R.string.bundle_is_asap_booking), mIsAsapBooking);
            args.putString(getString(R.string.bundle_currency_code), item.getCurrency());

            // Posted sticky, so NavigationManager handles it on the main thread even if it
            // registers later; it removes the sticky event once handled.
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
        } else if ("unavailable_time".equalsIgnoreCase(item.getAvailability()) && item.getEtp() != null) {
            // The loader is hidden when either of the two chained requests fails, or after the
            // patch answers.
            showLoader("loading");
            Backend.getDefault().get("rides", getArguments().getString(getString(R.string.bundle_rideid)), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideLoader("loading");

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The id used for the patch comes from the fetched ride body, not from the
                    // bundle ride id used to fetch it.
                    final Ride currentRide = Utils.fromJson(response.body().string(), Ride.class);
                    // A fresh Ride carries only the fields to change: the requested date set to
                    // the ETP text, and on-demand turned off.
                    Ride updatedRide = new Ride();
                    updatedRide.setRequestedDate(item.getEtp().toString());
                    updatedRide.setOnDemand(false);
                    Backend.getDefault().patch("rides", updatedRide, currentRide.getId(), new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            hideLoader("loading");

                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Backend hands only a 2xx answer here (an error status goes to
                            // onFailure), so the ride is now requested for the ETP time.
                            hideLoader("loading");
                            args.putString(getString(R.string.bundle_vehicle_type), item.getTag());
                            if(!Utils.isNull(item.getAmount())) {
                                args.putLong(getString(R.string.bundle_price), item.getAmount());
                            } else {
                                args.putLong(getString(R.string.bundle_price), 0);
                            }
                            // The rescheduled ride is no longer as-soon-as-possible, so the
                            // summary gets false whatever mIsAsapBooking holds.
                            args.putBoolean(getString(R.string.bundle_is_asap_booking), false);
                            args.putInt(getString(R.string.vehicle_max), item.getMaxPeople());
                            args.putInt(getString(R.string.vehicle_min), item.getMinPeople());
                            args.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
                            args.putString(getString(R.string.vehicle_type_id), item.getIcon());
                            args.putString(getString(R.string.bundle_currency_code), item.getCurrency());

                            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped along with the view; mAdapter is kept for reuse when the
        // view is created again.
        mRootView = null;
        mMenuToolbar = null;
        mVehicleItems = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs the view from onCreateView, since the new adapter is set on mVehicleItems at once and
     * replaces any earlier one.
     */
    public void setData(List<VehicleType> vehicleTypes) {
        mAdapter = new VehicleAdapter(getActivity(), vehicleTypes);
        mVehicleItems.setAdapter(mAdapter);
    }
}
