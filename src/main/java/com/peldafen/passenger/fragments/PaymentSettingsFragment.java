/*
 * Shows the user's saved payment data, the payment methods they can use and, for fixed-price
 * flows, their stored Stripe cards in one list, and acts on taps: it sets a default, opens a
 * details screen, deletes or detaches an entry or, while ordering, hands the choice back to the
 * booking screen. onCreate reads the arguments and makes sure a Stripe CustomerSession exists,
 * onCreateView builds the list and its footer, and onActivityCreated sets the toolbar for the host
 * activity before calling getPaymentData. getPaymentData chains two network loads and an optional
 * Stripe load, then builds a fresh adapter on the main thread. The default choice is kept as a
 * small JSON object in a shared preference that the adapter reads when it redraws. EventBus
 * delivery runs only between onResume and onPause, and coupon and setup results come in as sticky
 * events.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.CustomerSession;
import com.stripe.android.StripeError;
import com.stripe.android.view.PaymentMethodsActivityStarter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.MyEphemeralKeyProvider;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.PaymentSettingAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Coupon;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.events.FinishSetupEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hosted by LoginActivity or MainActivity; together with isOrdering, the host type decides the
 * toolbar mode, what back does and what a tap on a row does.
 */
public class PaymentSettingsFragment extends BaseFragment{
    private ViewGroup mRootView;
    private CharSequence[] mOptions = {"Instellen","Selecteren"};
    private ConstraintLayout mAddCoupon;
    private TextView mcouponHeader;
    private TextView mCouponCode;
    private MenuToolbar mMenuToolbar;
    private TextView mSkip;
    private ListView mMethods;
    private ListView mSimpleMethods;
    /**
     * Footer row with the add-payment button and, only while ordering, the coupon row;
     * getPaymentData removes it when every loaded method is a simple one.
     */
    private ViewGroup mFooter;
    private Button mAddPaymentData;
    /**
     * Replaced by a new adapter on each load and kept after the view is destroyed, so onResume can
     * attach it again to a new ListView.
     */
    private PaymentSettingAdapter mAdapter;
    /**
     * Id of the last tapped method, or the Stripe database id after a Stripe card was chosen;
     * setDefaultPaymentMethod and onActivityResult read it later, so it must be set before the
     * dialog or the Stripe screen opens.
     */
    private String methodId;
    /**
     * Read from the arguments in onCreate and false when the arguments are absent;
     * onActivityCreated sets isFixed to true whenever isOrdering is false.
     */
    private boolean isOrdering,isOndemand,isFixed;
    /**
     * Null when there are no arguments and "" when the arguments lack the key; passed to
     * CouponFragment and used to format the coupon amount.
     */
    private String currencyCode;
    private Coupon mCoupon;

    /**
     * Posted sticky, so the navigation is still delivered to a subscriber that registers after the
     * post; the view parameter only fits the click-listener signature.
     */
    private void goToMainActivity(View v){
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY,R.string.nav_main_activity,getActivity().getApplicationContext()));
    }

    /**
     * The coupon screen answers through a sticky CouponEvent, which onEvent(CouponEvent) shows in
     * the footer once this fragment is resumed again.
     */
    private void openCouponFragment(View v){
        Fragment fragment = new CouponFragment();
        Bundle args = new Bundle();
        args.putString(getString(R.string.bundle_currency_code), currencyCode);
        fragment.setArguments(args);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The four entries of animlist are passed in setCustomAnimations order: enter, exit, pop
        // enter and pop exit.
        ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
        ft.replace(R.id.container, fragment);
        // The back-stack entry lets back return to this list instead of leaving the activity.
        ft.addToBackStack(null);
        ft.commit();

    }
    /**
     * Returns a fragment with no arguments; callers set the currency, ordering, on-demand,
     * fixed-price and coupon arguments themselves before it is shown.
     */
    public static PaymentSettingsFragment getInstance() {
        return new PaymentSettingsFragment();
    }



    /**
     * Loads payment data first, then payment methods, matches the two and may add Stripe cards;
     * the loader shown under the tag "loader" is hidden by the failure handlers and by each branch
     * that ends the load.
     */
    private void getPaymentData(){
        showLoader("loader");
        Application.getAllPaymentData(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The failure message is parsed as an APIError body, and the result is handed to
                // the main thread because showError works on views.
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> onLoadFailed(error));

            }

            private void onLoadFailed(APIError apiError) {
                // The activity can be finishing or gone by the time the request fails, so the
                // error is shown only while it is still alive; the loader is hidden either way.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    showError(apiError);
                }
                hideLoader("loader");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // response.body().string() consumes the body, so it is read once here and parsed
                // into the list of stored payment data.
                final ArrayList<PaymentData> paymentdata = Utils.fromJson(response.body().string(),
                        new TypeToken<ArrayList<PaymentData>>() {
                        }.getType());
                // Entries are matched against the payment methods below, which may not be loaded
                // yet on the first visit, so none is dropped before that.
                // getPaymentMethods may return a non-null list straight away and also answer
                // through this callback, so both paths below build the adapter; each path builds
                // its own lists and adapter.
                ArrayList<PaymentMethod> list = Application.getPaymentMethods(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The loader is hidden straight from the OkHttp thread here, and only the
                        // error dialog is moved to the main thread.
                        APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                        hideLoader("loader");
                        BackgroundExecutor.executeOnMainThread(() -> onPaymentMethodsFailed(error, e));

                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {

                        // filterPaymentMethods narrows the methods by the fixed-price and
                        // on-demand flags before anything is matched or split.
                        final ArrayList<PaymentMethod> paymentMethods = Application.filterPaymentMethods(Utils.fromJson(response.body().string(),
                                new TypeToken<ArrayList<PaymentMethod>>() {
                                }.getType()), isFixed, isOndemand);

                        // Simple-payment methods are passed to the adapter as rows of their own;
                        // the other methods only decide whether the footer stays.
                        final ArrayList<PaymentMethod> simpleMethodList = new ArrayList<>();
                        final ArrayList<PaymentMethod> otherMethodList = new ArrayList<>();

                        for(PaymentMethod method : paymentMethods){
                            if("simple-payment".equals(method.getLibrary())){
                                simpleMethodList.add(method);
                            }else{
                                otherMethodList.add(method);
                            }
                        }

                        // holds payment data and, once loaded, the stored Stripe cards
                        final ArrayList data = new ArrayList<>();
                        // Walks backwards so that paymentdata.remove(i) only shifts entries
                        // already visited: with three entries, i runs 2, 1, 0, and removing index
                        // 2 leaves indexes 1 and 0 unchanged.
                        for (int i = paymentdata.size() - 1; i >= 0; i-- ) {
                            PaymentData card = paymentdata.get(i);
                            // A card is kept only when its method survived the filter and either
                            // its data is non-empty or the method's tag is "sign2pay"; cards of
                            // filtered-out methods are never added.
                            for (PaymentMethod method : paymentMethods) {
                                if (card.getPaymentMethodId().equals(method.getId())) {
                                    if (!card.getData().isEmpty() ||
                                            "sign2pay".equalsIgnoreCase(method.getTag())) {
                                        // An "on_account" card also needs a status of "accepted";
                                        // with a status such as "pending" it is not added, and the
                                        // loop goes on to the next method.
                                        if ("on_account".equals(method.getTag())) {
                                            if ("accepted".equals(card.getData().get("status"))) {
                                                data.add(card);
                                                break;
                                            }

                                        } else {
                                            data.add(card);
                                            break;
                                        }
                                    }
                                }
                                // A card with null or empty data that its own method did not
                                // take above is dropped once that method is reached.
                                if(card.getPaymentMethodId().equals(method.getId()) && (Utils.isNull(card.getData()) || card.getData().isEmpty())){
                                    paymentdata.remove(i);
                                    break;
                                }
                            }
                        }
                        // Stripe cards are loaded only for fixed-price flows and only when at
                        // least one Stripe key string is non-empty, the same key test onCreate
                        // uses to set up the CustomerSession.
                        if (isFixed && (!Utils.isNull(getString(R.string.stripe_live_key)) || !Utils.isNull(getString(R.string.stripe_test_key)))) {
                            CustomerSession.getInstance().getPaymentMethods(
                                    com.stripe.android.model.PaymentMethod.Type.Card,
                                    new CustomerSession.PaymentMethodsRetrievalListener() {
                                        @Override
                                        public void onPaymentMethodsRetrieved(final List<com.stripe.android.model.PaymentMethod> paymentMethods) {
                                            // Stripe answers on its own callback, so the work is
                                            // moved to the main thread before any view or the
                                            // adapter is touched.
                                            BackgroundExecutor.executeOnMainThread(() -> {
                                                // The list is gone when the user left before the answer came.
                                                if (mMethods == null) {
                                                    hideLoader("loader");
                                                    return;
                                                }
                                                // The Stripe cards are appended after the matched
                                                // payment data in the list the adapter receives.
                                                data.addAll(paymentMethods);
                                                // A new adapter gets the matched data and the simple
                                                // methods; isOrdering and isOndemand are passed on
                                                // for the adapter's own display rules.
                                                mAdapter = new PaymentSettingAdapter(getActivity(), data, simpleMethodList , isOrdering, isOndemand);
                                                mMethods.setAdapter(mAdapter);

                                                // With no non-simple methods, the footer and its add
                                                // button are taken off the list.
                                                if (otherMethodList.isEmpty()) {
                                                    mMethods.removeFooterView(mFooter);
                                                }
                                                hideLoader("loader");
                                            });
                                        }

                                        // On a Stripe error the list shows without Stripe cards.
                                        @Override
                                        public void onError(int errorCode, String errorMessage,
                                                            StripeError stripeError) {
                                            // A Stripe error goes through the success path with an
                                            // empty list, so the loader is still hidden and the
                                            // list is still built.
                                            onPaymentMethodsRetrieved(new ArrayList<>());
                                        }
                                    }
                            );
                        } else {
                            // doe niets met stripe
                            BackgroundExecutor.executeOnMainThread(() -> {
                                // The list is gone when the user left before the answer came.
                                if (mMethods == null) {
                                    hideLoader("loader");
                                    return;
                                }
                                mAdapter = new PaymentSettingAdapter(getActivity(), data,simpleMethodList ,isOrdering, isOndemand);
                                mMethods.setAdapter(mAdapter);

                                if(otherMethodList.isEmpty()){
                                    mMethods.removeFooterView(mFooter);
                                }
                                hideLoader("loader");
                            });
                        }
                    }

                    // When the failure message did not parse into an APIError, the raw IOException
                    // is shown instead.
                    private void onPaymentMethodsFailed(APIError apiError, IOException e) {
                        if(apiError!= null){
                            showError(apiError);
                        }else{
                            showError(e);
                        }
                    }
                });

                // A non-null list is the method list getPaymentMethods returned directly; it goes
                // through the same filter, match and Stripe steps as the callback path.
                if (list != null) {
                    final ArrayList<PaymentMethod> paymentMethods = Application.filterPaymentMethods(list, isFixed, isOndemand);

                    final ArrayList<PaymentMethod> simpleMethodList = new ArrayList<>();
                    final ArrayList<PaymentMethod> otherMethodList = new ArrayList<>();

                    for(PaymentMethod method : paymentMethods){
                        // Unlike the callback path, this path also counts "stripe_ideal" as a
                        // simple method, so those methods become adapter rows and do not keep the
                        // footer.
                        if("simple-payment".equals(method.getLibrary()) || "stripe_ideal".equals(method.getLibrary())){
                            simpleMethodList.add(method);
                        }else{
                            otherMethodList.add(method);
                        }
                    }
                    // holds payment data and, once loaded, the stored Stripe cards
                    final ArrayList data = new ArrayList<>();

                    // Same backward walk and keep rules as above: matching method, non-empty data
                    // or a "sign2pay" tag, and an "accepted" status for "on_account".
                    for (int i = paymentdata.size() - 1; i >= 0; i-- ) {
                        PaymentData card = paymentdata.get(i);
                        for (PaymentMethod method : paymentMethods) {
                            if (card.getPaymentMethodId().equals(method.getId())) {
                                if (!card.getData().isEmpty() ||
                                        "sign2pay".equalsIgnoreCase(method.getTag())) {
                                    if ("on_account".equals(method.getTag())) {
                                        if ("accepted".equals(card.getData().get("status"))) {
                                            data.add(card);
                                            break;
                                        }

                                    }else{
                                        data.add(card);
                                        break;
                                    }
                                }
                            }
                            if(card.getPaymentMethodId().equals(method.getId()) && (Utils.isNull(card.getData()) || card.getData().isEmpty())){
                                paymentdata.remove(i);
                                break;
                            }
                        }
                    }
                    // Same Stripe condition as the callback path: fixed-price flow and at least
                    // one non-empty Stripe key.
                    if (isFixed && (!Utils.isNull(getString(R.string.stripe_live_key)) || !Utils.isNull(getString(R.string.stripe_test_key)))) {
                        CustomerSession.getInstance().getPaymentMethods(
                                com.stripe.android.model.PaymentMethod.Type.Card,
                                new CustomerSession.PaymentMethodsRetrievalListener() {
                                    @Override
                                    public void onPaymentMethodsRetrieved(final List<com.stripe.android.model.PaymentMethod> paymentMethods) {
                                        BackgroundExecutor.executeOnMainThread(() -> {
                                            // The list is gone when the user left before the answer came.
                                            if (mMethods == null) {
                                                hideLoader("loader");
                                                return;
                                            }
                                            // Stripe cards go after the matched payment data, as
                                            // in the callback path.
                                            data.addAll(paymentMethods);
                                            mAdapter = new PaymentSettingAdapter(getActivity(), data, simpleMethodList ,isOrdering, isOndemand);
                                            mMethods.setAdapter(mAdapter);


                                            if (otherMethodList.isEmpty()) {
                                                mMethods.removeFooterView(mFooter);
                                            }
                                            hideLoader("loader");
                                        });
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage,
                                                        StripeError stripeError) {
                                        // On a Stripe error the list is shown without Stripe
                                        // cards, and the loader is still hidden.
                                        onPaymentMethodsRetrieved(new ArrayList<>());
                                    }
                                }
                        );
                    } else {
                        // doe niets met stripe
                        BackgroundExecutor.executeOnMainThread(() -> {
                            // The list is gone when the user left before the answer came.
                            if (mMethods == null) {
                                hideLoader("loader");
                                return;
                            }
                            // Used when Stripe is skipped: only the matched payment data and the
                            // simple methods go to the adapter.
                            mAdapter = new PaymentSettingAdapter(getActivity(), data, simpleMethodList,isOrdering, isOndemand);
                            mMethods.setAdapter(mAdapter);

                            if(otherMethodList.isEmpty()){
                                mMethods.removeFooterView(mFooter);
                            }
                            hideLoader("loader");
                        });
                    }
                }
            }
        }, true);
    }





    /**
     * Opens the add-payment screen with an empty argument bundle on the back stack, so back
     * returns to this list.
     */
    private void openAddPaymentDataFragment(View view){
        Fragment fragment = AddPaymentDataFragment.getInstance();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(animlist.get(0), animlist.get(1),animlist.get(2), animlist.get(3));
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();

    }


    /**
     * Stores the default as JSON with the tapped methodId as the method id and an empty data id,
     * as the booking screens store a method with no payment data, so the adapter can mark the
     * default when it redraws.
     */
    private void setDefaultPaymentMethod(DialogInterface dialogInterface, int which) {



        // set default payment item
        JsonObject object = new JsonObject();
        // The tapped method's id, stored in methodId by onPaymentItemClick before this dialog was
        // shown.
        object.addProperty(getString(R.string.bundle_paymentmethod_id), methodId);
        object.addProperty(getString(R.string.bundle_paymentdata_id), "");
        Application.setPrefString(R.string.shared_pref_default_paymentmethod, object.toString());
        // The adapter reads the stored default when it draws, so a redraw is enough to move the
        // mark; mAdapter is set because the tap came from one of its rows.
        mAdapter.notifyDataSetChanged();

    }


    /**
     * item is a Stripe card row; methodId is replaced by the Stripe database id, so the stored
     * default pairs that id with the card's own id.
     */
    private void setDefaultStripeMethod(Object item, DialogInterface dialogInterface, int which) {
        methodId = getString(R.string.stripe_db_id);

        // set default payment item
        JsonObject object = new JsonObject();
        object.addProperty(getString(R.string.bundle_paymentmethod_id), methodId);
        object.addProperty(getString(R.string.bundle_paymentdata_id), ((com.stripe.android.model.PaymentMethod) item).id);
        Application.setPrefString(R.string.shared_pref_default_paymentmethod, object.toString());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * defaultPaymentDataId is the stored default data id read when the item was tapped, or ""
     * when none was stored.
     */
    private void detachStripeMethod(Object item, String defaultPaymentDataId, DialogInterface dialogInterface, int which) {
        // Detaches the card from the Stripe customer; on success the stored default is cleared if
        // it pointed at this card, and the whole list is loaded again. onError does nothing, so
        // the list stays as it was.
        CustomerSession.getInstance().detachPaymentMethod(
                ((com.stripe.android.model.PaymentMethod) item).id, new CustomerSession.PaymentMethodRetrievalListener() {
                    @Override
                    public void onPaymentMethodRetrieved(com.stripe.android.model.PaymentMethod paymentMethod) {
                        if (defaultPaymentDataId.equals(((com.stripe.android.model.PaymentMethod) item).id)) {
                            Application.removePref(R.string.shared_pref_default_paymentmethod);
                        }
                        getPaymentData();
                    }

                    @Override
                    public void onError(int i, String s, StripeError stripeError) {
                    }
                }
        );
    }

    /**
     * Deletes the entry on the backend under "paymentData" by its id; position is the tapped row,
     * which matches the adapter index because the only extra row is the footer at the end.
     */
    private void deletePaymentData(Object item, int position, DialogInterface dialogInterface, int which) {

        Backend.getDefault().delete("paymentData", ((PaymentData) item).getId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {


            }

            @Override
            public void onResponse(Call call, Response response) {
                // onResponse runs on the OkHttp thread; the adapter drops the row on the main
                // thread.
                Application.getSharedInstance().deletePaymentData(((PaymentData) item));
                // Removes the row by the same position that was tapped.
                mAdapter.remove(position);
            }
        });
    }

    /**
     * Reads the stored default, then acts by the row's type: while managing, it opens a screen or
     * a dialog; while ordering, it posts the choice and closes this screen.
     */
    private void onPaymentItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final String paymentDataId;

        // With no stored default the "{}" fallback parses to an empty object, so both key checks
        // fail and the default data id becomes "".
        JsonObject object = Utils.fromJson(
                Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
        if (object.has(getString(R.string.bundle_paymentdata_id))) {
            paymentDataId = object.get(getString(R.string.bundle_paymentdata_id)).getAsString();
        } else {
            paymentDataId = "";
        }
        if (object.has(getString(R.string.bundle_paymentmethod_id))) {
            object.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
        }

        // A row is one of three types: a simple PaymentMethod, a Stripe card, or a stored
        // PaymentData.
        final Object item = mAdapter.getItem(position);
        if(!isOrdering) {
            if (item instanceof PaymentMethod) {

                PaymentMethod method = (PaymentMethod) item;
                // Set before any dialog or Stripe screen opens, because the dialog button and
                // onActivityResult read methodId.
                methodId = method.getId();
                if ("stripe_direct".equals(method.getTag())) {
                    // Opens Stripe's card picker with deletion allowed, Google Pay hidden and the
                    // current default card preselected; the picked card comes back in
                    // onActivityResult.
                    PaymentMethodsActivityStarter.Args args = new PaymentMethodsActivityStarter.Args.Builder()
                            .setCanDeletePaymentMethods(true)
                            .setShouldShowGooglePay(false)
                            .setInitialPaymentMethodId(paymentDataId)
                            .build();
                    new PaymentMethodsActivityStarter(this).startForResult(args);

                } else {
                    // Other simple methods have no stored data to show; the dialog explains they
                    // can be used while booking and offers to make the method the default.
                    new AlertDialog.Builder(getActivity())
                            .setNegativeButton(getString("set_as_default"), (dialogInterface, i) -> setDefaultPaymentMethod(dialogInterface, i))
                            .setPositiveButton(android.R.string.ok, null)
                            .setMessage(getString("payment_available_while_booking_message"))
                            .setTitle(getString("payment_available_while_booking_title"))
                            .show();
                }
            } else if (item instanceof com.stripe.android.model.PaymentMethod) {
                // A Stripe card can be made the default or detached; paymentDataId is passed so a
                // detach can clear the default if it pointed at this card.
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(getString("set_as_default"), (dialogInterface, i) -> {
                            setDefaultStripeMethod(item, dialogInterface, i);
                        })
                        .setNegativeButton(getString("delete"), (dialogInterface, i) -> {
                            detachStripeMethod(item, paymentDataId, dialogInterface, i);
                        })
                        .setMessage(getString("payment_available_while_booking_message_stripe"))
                        .setTitle(getString("payment_available_while_booking_title"))
                        .show();
            } else {
                // Anything that is neither kind of PaymentMethod is a stored PaymentData entry.
                PaymentData data = (PaymentData) item;
                // The kind of details screen is chosen by which key the data map holds: "card",
                // then "bank", then "debtor" or "paypal".
                if (data.getData() != null && data.getData().get("card") != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_creditcard), data);
                    // Credit card details go through a sticky navigation event, while the other
                    // detail screens below are opened with a fragment transaction right here.
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_payment_creditcard_fragment, R.id.container, animlist, true, bundle));
                } else if (data.getData() != null && data.getData().get("bank") != null) {
                    Fragment detailsFragment = IdealDetailFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_ideal_bank), data);
                    detailsFragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                    ft.replace(R.id.container, detailsFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (data.getData() != null && (data.getData().get("debtor") != null || data.getData().get("paypal") != null)) {
                    // "debtor" wins over "paypal" when both keys are present; both screens receive
                    // the entry under the PayPal bundle key.
                    Fragment detailsFragment = data.getData().get("debtor") != null ? OnAccountDetailsFragment.getInstance() : PaypalDetailFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_paypal), data);
                    detailsFragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                    ft.replace(R.id.container, detailsFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    // Only entries with no recognised key end up here, and only an empty map
                    // offers deletion; a "sign2pay" entry kept with empty data is one such case.
                    if(data.getData().isEmpty()) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(getString("delete_paymentdata"))
                                .setPositiveButton(getString("yes"), (dialogInterface, i) -> {
                                    deletePaymentData(item, position, dialogInterface, i);
                                })
                                .setNegativeButton(getString("no"), null)
                                .show();
                    }
                }
            }


        } else {
            // While ordering, the choice is posted sticky so the booking screen gets it after this
            // fragment is popped; a PaymentData whose data is null posts nothing, but the screen
            // still closes.
            if (item instanceof PaymentData && !Utils.isNull(((PaymentData) item).getData())) {
                PaymentData pdata = ((PaymentData) item);
                EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(pdata, pdata.getPaymentMethodId()));
            } else if (item instanceof PaymentMethod) {
                EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(((PaymentMethod) item).getId()));
            } else if (item instanceof com.stripe.android.model.PaymentMethod) {
                // Stripe cards are reported under the Stripe database id, the same id used when
                // storing a Stripe default.
                methodId = getString(R.string.stripe_db_id);
                EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(
                        ((com.stripe.android.model.PaymentMethod) item), methodId));
            }
            // Pops back to the screen that opened this one in every ordering case.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * From the login flow, back goes on to the main activity; in the main activity with an empty
     * back stack it closes the app; otherwise it pops one entry.
     */
    @Override
    public void backPressed() {

        if(getActivity() instanceof LoginActivity) {
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
        }else if(getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0){
            EventBus.getDefault().post(new CloseAppEvent());
        }  else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Runs after onCreateView, so the toolbar, the skip link and the footer views exist; it
     * restyles the add button whenever arguments are present, sets the toolbar by host, and starts
     * the load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity()!=null && !getActivity().isFinishing()){
            mMenuToolbar.setTitle(getString("title_paymentdata"));
            if(getArguments() != null) {
                if(mAddPaymentData != null) {
                    mAddPaymentData.setBackground(null);
                    mAddPaymentData.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                    mAddPaymentData.setGravity(Gravity.CENTER);

                }
                ImageView addIcon = (ImageView) mFooter.findViewById(R.id.icon_add);
                addIcon.setColorFilter(R.color.text_default);
            }
            if(!isOrdering){
                // Outside ordering the fixed-price flag is forced on, so the settings screen
                // always offers Stripe cards when a Stripe key is set.
                isFixed = true;
            }
            // Login shows a cancel button; the main activity shows a menu button for settings or a
            // back arrow while ordering, and it hides the skip link in both cases.
            if(getActivity() instanceof LoginActivity) {
                mMenuToolbar.setLogo(R.drawable.close_black);
                mMenuToolbar.setMode(ToolbarMode.CANCEL);
            } else if(getActivity() instanceof MainActivity && !isOrdering){
                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                mSkip.setVisibility(View.GONE);
            } else if(getActivity() instanceof MainActivity && isOrdering){
                mMenuToolbar.setLogo(R.drawable.back_arrow);
                mMenuToolbar.setMode(ToolbarMode.BACK);
                mSkip.setVisibility(View.GONE);

            }
            getPaymentData();

        }
    }

    /**
     * The Stripe card picker result; fromIntent gives null when the intent carries no result, and
     * then nothing is stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Stripe card list's result; methodId still holds the id of the tapped "stripe_direct"
        // method.
        if (requestCode == PaymentMethodsActivityStarter.REQUEST_CODE) {

            PaymentMethodsActivityStarter.Result result = PaymentMethodsActivityStarter.Result.fromIntent(data);
            com.stripe.android.model.PaymentMethod paymentMethod = null;
            if (result != null) {
                paymentMethod = result.paymentMethod;

            }
            if (paymentMethod != null) {
                // The picked card becomes the default only outside ordering, stored under the
                // tapped method's id together with the card's id.
                if(!isOrdering) {
                    // set default payment item
                    JsonObject object = new JsonObject();
                    object.addProperty(getString(R.string.bundle_paymentmethod_id), methodId);
                    object.addProperty(getString(R.string.bundle_paymentdata_id), paymentMethod.id);
                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, object.toString());
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // getInstance throws IllegalStateException until a session has been set up, so the session
        // is created once with the ephemeral key provider and reused afterwards.
        if (!Utils.isNull(getString(R.string.stripe_live_key)) || !Utils.isNull(getString(R.string.stripe_test_key))) {
            try {
                CustomerSession.getInstance();
            } catch (java.lang.IllegalStateException e) {
                CustomerSession.initCustomerSession(getActivity(), new MyEphemeralKeyProvider());
            }
        }
        // Missing keys fall back to "" for the currency and false for the three flags; the coupon
        // is read only when its key is present.
        if (getArguments() != null) {
            currencyCode = getArguments().getString(getString(R.string.bundle_currency_code), "");
            isOrdering = getArguments().getBoolean(getString(R.string.bundle_isordering), false);
            isOndemand = getArguments().getBoolean(getString(R.string.bundle_isondemand), false);
            isFixed = getArguments().getBoolean(getString(R.string.bundle_fixed_price), false);
            if (getArguments().containsKey(getString(R.string.current_coupon))) {
                mCoupon = (Coupon) getArguments().getSerializable(getString(R.string.current_coupon));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same view-building runs each time the view is created, and isOrdering decides
        // whether the coupon row is built.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_payment, container, false);
        mMenuToolbar = (MenuToolbar)mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mSkip = (TextView) mRootView.findViewById(R.id.payment_skip);
        mSkip.setText(getString("payment_skip"));
        mSkip.setOnClickListener(v -> goToMainActivity(v));


        mMethods = (ListView) mRootView.findViewById(R.id.payment_mothodlist);
        mFooter =  (ViewGroup) inflater.inflate(R.layout.footer_paymentmethod_list, null, false);
        // The coupon views exist only while ordering, which is why mCouponCode stays null
        // otherwise and the coupon event handler checks for it.
        if(isOrdering){
            mAddCoupon = (ConstraintLayout) mFooter.findViewById(R.id.coupon_container);
            mAddCoupon.setVisibility(View.VISIBLE);
            mFooter.findViewById(R.id.coupon_header_container).setVisibility(View.VISIBLE);
            mcouponHeader = (TextView) mFooter.findViewById(R.id.coupon_header);
            mcouponHeader.setText(getString("enter_coupon_code"));
            mCouponCode = (TextView) mFooter.findViewById(R.id.counpon_code);
            // Shows the coupon passed in the arguments, or the add prompt when there is none.
            if(mCoupon == null) {
                mCouponCode.setText(getString("coupon_add"));
            }else{
                mCouponCode.setText(mCoupon.getCode());
            }
            mAddCoupon.setOnClickListener(v -> openCouponFragment(v));
        }
        mAddPaymentData = (Button) mFooter.findViewById(R.id.add_payment_method);
        mAddPaymentData.setText(getString("add_payment_method"));
        mAddPaymentData.setVisibility(View.VISIBLE);
        mAddPaymentData.setOnClickListener(v -> openAddPaymentDataFragment(v));


        // The footer is added before getPaymentData sets any adapter; the false flag makes it
        // unselectable, so list item clicks do not fire for it.
        mMethods.addFooterView(mFooter, "footer", false);
        mMethods.setOnItemClickListener((parent, view, position, id) -> {
            onPaymentItemClick(parent, view, position, id);
        });

        return mRootView;
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dropping the views lets the async load callbacks see a null mMethods and stop, while
     * mAdapter is kept for onResume.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        mMenuToolbar = null;
        mSkip = null;
        mMethods = null;
    }
    /**
     * Any CancelEvent delivered while resumed sends the user on to the main activity.
     */
    @Subscribe
    public void onEvent(CancelEvent cancelEvent){
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY,R.string.nav_main_activity,getActivity().getApplicationContext()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Registered only while resumed, so events meant for this screen are not handled while
        // another screen is in front.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On registering, sticky subscribers receive the last sticky event of their type, so
        // coupon and setup results posted while paused arrive here.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Attaches the kept adapter to a ListView that has none, such as one created after the
        // previous view was destroyed.
        if (getActivity() != null && !getActivity().isFinishing() &&
                mMethods != null && mAdapter != null && mMethods.getAdapter() == null) {
            mMethods.setAdapter(mAdapter);
        }
    }


    @Subscribe(sticky = true)
    public void onEvent(CouponEvent couponEvent){
        // mCouponCode is set only while ordering; outside ordering there is no coupon row to fill.
        if (mCouponCode == null) return;
        // Shows the coupon code and its amount formatted in the current currency, for example
        // "CODE - amount"; the sticky event is not removed here, so each later registration shows
        // it again.
        mCouponCode.setText(String.format("%s - %s" ,couponEvent.getmCoupon().getCode(), couponEvent.getmCoupon().getFormattedAmount(currencyCode)));
    }

    /**
     * Handles the result of a payment setup: on success it refreshes the list and navigates on; on
     * failure it shows the error.
     */
    @Subscribe(sticky = true)
    public void onEvent(FinishSetupEvent finishSetupEvent){
        Log.d("test", "onEvent: onfisnifhsetupevent");
        if (finishSetupEvent.isSuccess()) {
            Map<String, Object> data = finishSetupEvent.getData();
            if (data != null) {
                try {
                    // The account and bank maps are read by cast, and any missing or mistyped
                    // field lands in the catch below.
                    Map<String, Object> acc = (Map<String, Object>) data.get("account");

                    String.valueOf(acc.get("masked_iban"));
                    Map<String, Object> bank = (Map<String, Object>) acc.get("bank");
                    String.valueOf(bank.get("bank_name"));

                    if (Boolean.TRUE.equals(bank.get("has_logo"))) {
                        String.valueOf(bank.get("logo"));
                    }


                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (ClassCastException | NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // From the login flow a finished setup leads to the main activity; in the main
            // activity it goes back one step only when there is a back stack.
            if (getActivity() instanceof LoginActivity) {
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));

            } else if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
            }

        } else {
            Throwable error = finishSetupEvent.getError();
            // On failure the error's message is shown in a dialog with a single OK button.
            new AlertDialog.Builder(getActivity())
                    .setMessage(error.getMessage())
                    .setNeutralButton(getString("ok"), null)
                    .show();

        }
        // Removing the sticky event makes each setup result handled once; otherwise every later
        // registration would deliver it again.
        EventBus.getDefault().removeStickyEvent(finishSetupEvent);
    }
}
