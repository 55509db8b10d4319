/*
 * Lists iDEAL banks from Application.getBanks(false) through a BankAdapter and, when a row is
 * tapped, opens IdealSetupFragment with that bank's "issuer_id". The lifecycle sets things up in
 * order: onCreate reads the arguments and builds the adapter, onCreateView finds the list and
 * toolbar, and onActivityCreated attaches the adapter and the click handler. The tap takes one of
 * two paths depending on the booking flag. Outside a booking, a PaymentData holding the method id
 * and the current user id is saved first, and the id of the record the server returns is
 * forwarded. During a booking, the order id, amount and payment id are forwarded directly, without
 * a request.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.BankAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class IdealBankSelectFragment extends BaseFragment {
    private ViewGroup mRootView;
    private ListView mList;
    private BankAdapter mAdapter;
    /**
     * Together with the next three fields, this is read from the arguments; these values are only
     * forwarded in the booking path of onBankSelected.
     */
    private boolean mBookRide;
    private String mOrderId;
    private String mPaymentAmount;
    private String mPaymentId;
    private MenuToolbar mToolbar;

    /**
     * Used only in the non-booking path, where it becomes the method id of the saved PaymentData.
     */
    private String mPaymentMethodId;

    private void onBankSelected(AdapterView parent, View view, int pos, long id) {
        // The row is a map whose "issuer_id" entry is cast to String below; it is final so the
        // asynchronous callback can still read it after this method returns.
        final HashMap issuer = mAdapter.getItem(pos);
        if(!mBookRide) {
            PaymentData data = new PaymentData();
            data.setPaymentMethodId(mPaymentMethodId);
            data.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

            // The save runs asynchronously through an OkHttp Callback, and its callbacks arrive
            // off the main thread. For that reason, both outcomes hand their UI work to
            // BackgroundExecutor.executeOnMainThread.
            data.save(new Callback() {
                // A parsed APIError is shown when available; otherwise the raw IOException is
                // shown.
                private void showRequestError(APIError error, IOException e) {
                    if (error != null) {
                        showError(error);
                    } else {
                        showError(e);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // The exception message is parsed as an APIError in JSON form; if that yields
                    // null, showRequestError falls back to the exception itself.
                    final APIError error = Utils.fromJson(e.getMessage(), APIError.class);

                    BackgroundExecutor.executeOnMainThread(() -> {
                        showRequestError(error, e);
                    });
                }

                private void openIssuerSetup(String json, final HashMap issuerHash) {
                    // The user may have left this screen before the answer came.
                    if (!isAdded()) return;
                    final PaymentData resp = Utils.fromJson(json, PaymentData.class);

                    Fragment f = IdealSetupFragment.getInstance();
                    Bundle args = new Bundle();
                    args.putString(getString(R.string.bundle_issuer_id), (String) issuerHash.get("issuer_id"));
                    // This is the id of the record parsed from the server's response, not of the
                    // local data object.
                    args.putString(getString(R.string.bundle_paymentdata_id), resp.getId());
                    f.setArguments(args);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // setCustomAnimations takes enter, exit, pop-enter and pop-exit in that order,
                    // so animlist must hold at least four entries.
                    ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                    // Adding the step to the back stack lets Back return to this bank list.
                    ft.addToBackStack(null);
                    ft.replace(R.id.container, f);
                    ft.commit();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the callback thread, because string() reads from
                    // the network and can be consumed only once; only the resulting text crosses
                    // to the main thread.
                    final String json = response.body().string();

                    BackgroundExecutor.executeOnMainThread(() -> openIssuerSetup(json, issuer));
                }
            }, data.getId());

        } else {
            // In the booking path, no request is made, and the booking values from the arguments
            // are passed along together with the issuer id.
            Fragment f = IdealSetupFragment.getInstance();
            Bundle args = new Bundle();
            args.putString(getString(R.string.bundle_issuer_id), (String) issuer.get("issuer_id"));
            args.putBoolean(getString(R.string.bundle_booking_ride), mBookRide);
            args.putString(getString(R.string.bundle_orderid), mOrderId);
            args.putString(getString(R.string.bundle_payment_amount), mPaymentAmount);
            args.putString(getString(R.string.bundle_payment_id), mPaymentId);
            f.setArguments(args);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
            ft.addToBackStack(null);
            ft.replace(R.id.container, f);
            ft.commit();
        }
    }

    public static IdealBankSelectFragment getInstance() {
        return new IdealBankSelectFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mList was found in onCreateView and mAdapter was built in onCreate, so both are set by
        // the time this runs.
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener((parent, view, position, rowId) -> {
            onBankSelected(parent, view, position, rowId);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
            // Without this key the fragment takes the non-booking path, which saves before
            // navigating.
            mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride), false);
            mOrderId = getArguments().getString(getString(R.string.bundle_orderid), null);
            mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount), null);
            mPaymentId = getArguments().getString(getString(R.string.bundle_payment_id), null);
        }

        // The adapter is built even when no arguments were given, so the list always has a data
        // source.
        mAdapter = new BankAdapter(getActivity(), Application.getBanks(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_banks, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);

        mList = (ListView) mRootView.findViewById(R.id.ideal_banks_list);

        // Together with the next two calls, this sets the toolbar to back mode with a back-arrow
        // logo and the iDEAL title.
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(getString("title_ideal"));

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
