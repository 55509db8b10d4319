/*
 * Runs the booking summary screen for one ride. It reads price and booking flags from the fragment
 * arguments, loads the ride by id from the backend and links it to an order. It shows pickup,
 * destination, time, passenger count, price and the chosen way to pay, and lets the user apply a
 * coupon or pick payment data; both choices arrive back as EventBus events and change the price
 * shown. Confirming patches the ride, creates or updates the order's payment record, then starts
 * one payment path: direct processing for a zero amount, a bank selection screen, a Stripe
 * PaymentIntent, or an authorize call that may need a 3-D Secure round trip. Successful payments
 * end in processOrder or processOrderRequest, which store a default payment choice, log a purchase
 * event and post a sticky navigation event to the active-ride screen.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.snappydb.SnappydbException;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.Stripe;
import com.stripe.android.StripeError;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.OrderManager;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.events.Event3DSAuth;
import com.peldafen.passenger.events.EventPaymentSuccessful;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.base.AbstractInstant;

/**
 * Keeps its state in fields shared by many asynchronous callbacks. mRide and mPayment are replaced
 * by each backend response. mSelectedMethodId, mSelectedPaymentData and mSelectedStripeData
 * describe the current payment choice. The two processing flags stop a payment or order request
 * from starting twice. EventBus registration runs from onCreate until onPause and again from
 * onResume, so sticky events posted while the screen is hidden are delivered when it returns.
 */
public class OrderSummaryFragment extends BaseFragment {

    private static final String TAG = "OderSummaryFragment";
    private ViewGroup mDestinationContainer;
    private ViewGroup mTimeContainer;
    private ViewGroup mPickupContainer;
    private ViewGroup mPeopleContainer;
    private ViewGroup mPaymentMethodeContainer;
    private TextView mDestination;
    private TextView mPickupLoc;
    private TextView mTime;
    private TextView mPrice;
    private Spinner mPeopleCount;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mFlightNumber;
    private AppCompatEditText mDriverNote;
    private Button mConfirm;
    private ViewGroup mAddCoupon;
    private ViewGroup mRootView;
    private TextView mCouponText;
    /**
     * Ride price in minor currency units before coupon and transaction costs, taken from the
     * bundle_price argument. setPriceText and confirmOrder subtract mDiscount and add
     * mTransactionCosts to it on every call; for example, 2000 goes to the formatter as 20.0.
     */
    private long mNettoPrice;
    /**
     * Coupon discount in the same minor units. It is set by CouponEvent and set back to 0 when the
     * coupon is removed in toggleCoupon.
     */
    private long mDiscount;
    /**
     * True from a CouponEvent until the next toggleCoupon. It switches the coupon row between add
     * and remove, puts the coupon id on the confirmed ride and allows payment with a zero amount.
     */
    private boolean mCouponActive;
    /**
     * Fixed price versus metered. It decides the price header, whether coupons are offered, the
     * amount sent on confirm, the payment trigger and the payment amount in onPerformPayment.
     */
    private boolean mIsFixedAmount;

    private PaymentSession.PaymentSessionListener mPaymentSessionListener;
    /**
     * Company id from the bundle_alternative_supplier_id argument, or null. When it is set,
     * payment methods are filtered as on-demand, simple-payment data is not preselected, and ASAP
     * bookings move the ride or order to this company before processOrderRequest.
     */
    private String mAlternativeSupplier;
    private ImageView mPaymentDataIcon;
    private TextView mPaymentDataLabel;
    private TextView mPaymentDataNumber;
    private TextView mPriceHeader;
    /**
     * Payment methods after Application.filterPaymentMethods. It is null until the cached list or
     * the fetch returns, and setPriceText returns early while it is null.
     */
    private ArrayList<PaymentMethod> mPaymentMethods;
    /**
     * The order's payment record, replaced by each payments response. Its id addresses the
     * process, authorize, authorize3d and createPaymentIntent calls.
     */
    private Payment mPayment;
    /**
     * The ride being booked, parsed from the backend and replaced after each successful ride
     * patch. Most methods here read it, so they expect the load started in onCreate to have
     * finished.
     */
    private Ride mRide;
    private String mDate;
    private PaymentData mSelectedPaymentData;
    /**
     * Backend id of the chosen payment method. It is compared with the Stripe db id string and a
     * hard-coded id to pick the payment path, and with mPaymentMethods to find transaction costs.
     */
    private String mSelectedMethodId;
    private String mCurrencyCode;
    private boolean mIsInstantOrder;
    private boolean mIsDepPoiAirport;
    private boolean mIsDestPoiAirport;
    /**
     * Set while a process or authorize request is in flight. processPayment and authorisePayment
     * return at once while it is set, and onResume shows the loader again.
     */
    private boolean mProcessingPayment;
    /**
     * Set while the order is being submitted. Payment success branches skip starting the order
     * step again while it is set.
     */
    private boolean mProcessingOrder;
    private ViewGroup mFlightNumberContainer;
    private boolean mIsAsapBooking;
    private String mCouponCode;
    private com.stripe.android.model.PaymentMethod mSelectedStripeData;
    /**
     * Stripe PaymentMethod id confirmed with the PaymentIntent in startStripe. confirmOrder
     * refuses a Stripe selection while Utils.isNull reports it missing.
     */
    private String mStripeMethodId;
    private Stripe stripe;
    /**
     * Client secret read from the createPaymentIntent response and passed to confirmPayment
     * together with mStripeMethodId.
     */
    private String paymentIntentClientSecret;
    private boolean mIsSelectingStripeMethod;
    private String mVehicleType;
    /**
     * Set by PaymentDataSelectedEvent. While it is set, setSelectedPaymentData does nothing, so a
     * late call (such as the one in the payment-method fetch callback) keeps the user's pick on
     * screen. onPause clears it.
     */
    private boolean mEventHandled;
    /**
     * Transaction costs in minor units for the selected method. setPriceText recomputes it, and
     * confirmOrder and CouponEvent add it to the amount.
     */
    private long mTransactionCosts;

    public static OrderSummaryFragment getInstance() {
        return new OrderSummaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout, binds views and sets static texts. Ride data is filled in by
        // initViews once mRide exists, and click listeners are attached in onActivityCreated.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order_summary, container, false);
        mDestinationContainer = mRootView.findViewById(R.id.summary_destination_container);
        mTimeContainer = mRootView.findViewById(R.id.summary_time_container);
        mPickupContainer = mRootView.findViewById(R.id.summary_pickup_container);
        mPeopleContainer = mRootView.findViewById(R.id.summary_people_container);
        mPaymentMethodeContainer = mRootView.findViewById(R.id.summary_payment_methode_container);
        mFlightNumberContainer = mRootView.findViewById(R.id.flight_number_container);
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mPriceHeader = mRootView.findViewById(R.id.price_header);
        mPriceHeader.setText(getString("on_meter_fixed"));
        mAddCoupon = mRootView.findViewById(R.id.coupon_container);
        mDestination = mRootView.findViewById(R.id.summary_destination);
        mPickupLoc = mRootView.findViewById(R.id.summary_pickup);
        mTime = mRootView.findViewById(R.id.summary_time);
        mPrice = mRootView.findViewById(R.id.summary_price);
        mPeopleCount = mRootView.findViewById(R.id.summary_people_count);
        mFlightNumber = mRootView.findViewById(R.id.summary_flight_number);
        mFlightNumber.setHint(getString("flightnumber"));
        mDriverNote = mRootView.findViewById(R.id.summary_driver_note);
        mDriverNote.setHint(getString("driver_note"));
        mConfirm = mRootView.findViewById(com.stripe.android.R.id.confirm_button);
        mConfirm.setText(getString("button_complete_order"));
        mCouponText = mRootView.findViewById(R.id.coupon_text);
        mCouponText.setText(getString("coupon_add"));
        mPaymentDataIcon = mRootView.findViewById(R.id.payment_methode_icon);
        mPaymentDataLabel = mRootView.findViewById(R.id.card_number_title);
        mPaymentDataNumber = mRootView.findViewById(R.id.creditcard_card_number);

        mAddCoupon.setVisibility(View.VISIBLE);

        TextView pickupTitle = mRootView.findViewById(R.id.summary_pickup_title);
        pickupTitle.setText(getString("pickup_location"));

        TextView timeTitle = mRootView.findViewById(R.id.summary_time_title);
        timeTitle.setText(getString("pickup_time"));

        TextView destinationTitle = mRootView.findViewById(R.id.summary_destination_title);
        destinationTitle.setText(getString("destination"));

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops when the activity is gone or finishing or no view was created, because everything
        // below touches views and the activity.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }
        Bundle b = getArguments();
        // mRide is already set when the view is rebuilt, for example after coming back from
        // payment settings on the back stack. On first creation, the ride response in onCreate
        // calls initViews instead.
        if (mRide != null) {
            try {
                initViews();
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }

        // Passed to filterPaymentMethods as its on-demand flag. It is true exactly when an
        // alternative supplier id was given.
        final boolean ondemandPayment = mAlternativeSupplier != null ? true : false;

        if (mPaymentMethods == null) {
            // getPaymentMethods returns a list, which is used at once when it is not null, and
            // also takes a callback. When the fetch answers, the callback repeats the filter and
            // redraw, so the row is drawn from whichever comes first and again later. A failed
            // fetch leaves the screen as it is.
            mPaymentMethods = Application.getPaymentMethods(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Parsed on the network thread. The filter and redraw are posted to the main
                    // thread because they touch views.
                    ArrayList<PaymentMethod> paymentMethods = Utils.fromJson(response.body().string(),
                            new TypeToken<ArrayList<PaymentMethod>>() {
                            }.getType()
                    );
                    BackgroundExecutor.executeOnMainThread(() -> {
                        mPaymentMethods = Application.filterPaymentMethods(paymentMethods, mIsFixedAmount, ondemandPayment);
                        OrderSummaryFragment.this.setSelectedPaymentData();
                        OrderSummaryFragment.this.setPriceText();
                    });
                }
            });
            if (mPaymentMethods != null) {
                mPaymentMethods = Application.filterPaymentMethods(mPaymentMethods, mIsFixedAmount, ondemandPayment);
                setSelectedPaymentData();
                setPriceText();
            }
        } else {
            setSelectedPaymentData();
            setPriceText();
        }

        mConfirm.setOnClickListener(view -> confirmOrder(view));

        // Builds one spinner entry per passenger count from 1 to the vehicle_max argument. For
        // example, 4 gives 1 with the singular word and 2, 3 and 4 with the plural word. A maximum
        // of 0 leaves the spinner empty.
        List<String> peopleCount = new ArrayList<String>();
        for (int i = 1; i <= b.getInt(getString(R.string.vehicle_max)); i++) {
            if (i == 1) {
                peopleCount.add(i + " " + getString("person"));
            } else {
                peopleCount.add(i + " " + getString("persons"));
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, peopleCount);
        mPeopleCount.setAdapter(dataAdapter);
        // Spinner positions start at 0, so vehicle_min minus one selects that count. Without
        // vehicle_min it falls back to 1 and selects position 0. confirmOrder adds the one back.
        mPeopleCount.setSelection(getArguments().getInt(getString(R.string.vehicle_min), 1) - 1);

        // The airport flags are set by initViews, so this only takes effect when the ride was
        // already loaded. Otherwise initViews makes the flight number row visible itself.
        if (mIsDepPoiAirport || mIsDestPoiAirport) {
            mFlightNumberContainer.setVisibility(View.VISIBLE);
        }

        // Coupons are offered only on fixed prices. Metered rides get the estimated-price header
        // and no coupon row.
        if (mIsFixedAmount) {
            mPriceHeader.setText(getString("on_meter_fixed"));
            mAddCoupon.setOnClickListener(view -> toggleCoupon(view));
        } else {
            mPriceHeader.setText(getString("on_meter_estimated"));
            mAddCoupon.setVisibility(View.GONE);
        }
        mPaymentMethodeContainer.setOnClickListener(view -> openPaymentSettings(view));

        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setTitle(getString("title_order_summary"));
    }

    /**
     * Receives the result of the stripe.confirmPayment call started in startStripe and hands it to
     * the Stripe client. The client reports the resulting PaymentIntent through the callback
     * below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!mIsSelectingStripeMethod) {
            showLoader("loading");
        }

        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {

            @Override
            public void onSuccess(@NonNull PaymentIntentResult result) {
                PaymentIntent paymentIntent = result.getIntent();
                StripeIntent.Status status = paymentIntent.getStatus();
                // A succeeded intent continues like an authorised payment elsewhere. ASAP bookings
                // with an alternative supplier first patch the ride's company and then call
                // processOrderRequest. Other ASAP bookings call processOrderRequest directly, and
                // scheduled bookings call processOrder.
                if (status == StripeIntent.Status.Succeeded) {
                    if (mIsAsapBooking && mAlternativeSupplier != null) {
                        Ride ride = new Ride();
                        ride.setCompanyId(mAlternativeSupplier);
                        // The patch body holds only the company id, so the ride's other fields are
                        // not sent. The returned ride replaces mRide before the order request is
                        // made.
                        Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                String rideString = response.body().string();
                                mRide = Utils.fromJson(rideString, Ride.class);
                                OrderSummaryFragment.this.processOrderRequest();
                            }

                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                // Backend errors arrive as JSON in the exception message. When
                                // that parses to an APIError it is shown; otherwise the raw
                                // exception is shown.
                                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    OrderSummaryFragment.this.hideLoader("loading");
                                    if (error != null) {
                                        showError(error);
                                    } else {
                                        showError(e);
                                    }
                                });
                            }
                        });
                    } else if (mIsAsapBooking) {
                        processOrderRequest();
                    } else {
                        processOrder();
                    }
                    // Payment succeed
                } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                    // Payment failed – allow retrying using a different payment method
                    BackgroundExecutor.executeOnMainThread(() -> {
                        OrderSummaryFragment.this.hideLoader("loading");
                        OrderSummaryFragment.this.showMessage("Payment failed" + paymentIntent.getLastPaymentError().getMessage());

                        // Check if this method was previous chosen as default
                        String defPayment = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}");
                        JsonObject defaultJsonObject = Utils.fromJson(defPayment, JsonObject.class);
                        String prevDefaultPaymentMethodId = "";
                        if (defaultJsonObject.has(getString(R.string.bundle_paymentmethod_id))) {
                            prevDefaultPaymentMethodId = defaultJsonObject.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
                        }

                        // When the stored default is the Stripe method, it is removed so that
                        // onCreate does not preselect the failed card next time. Other stored
                        // defaults are kept.
                        if (getString(R.string.stripe_db_id).equals(prevDefaultPaymentMethodId)) {
                            Application.removePref(R.string.shared_pref_default_paymentmethod);
                        }
                    });
                } else {
                    // Any other status only removes the loader and leaves the booking where it is.
                    OrderSummaryFragment.this.hideLoader("loading");
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                // A failure while reading the result shows its message. The user stays on the
                // summary and can confirm again.
                BackgroundExecutor.executeOnMainThread(() -> {
                    OrderSummaryFragment.this.hideLoader("loading");
                    OrderSummaryFragment.this.showMessage(e.getMessage());
                });
            }
        });
    }

    @SneakyThrows
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        mIsFixedAmount = getArguments().getBoolean(getString(R.string.bundle_fixed_price));
        mIsInstantOrder = getArguments().getBoolean(getString(R.string.isinstant_order), false);
        mVehicleType = getArguments().getString(getString(R.string.bundle_vehicle_type));

        // The stored default is a JSON object with a payment method id and an optional payment
        // data id under the bundle key names. With nothing stored, the "{}" fallback leaves both
        // ids empty.
        String defaultPaymentData = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}");
        JsonObject defaultJsonObject = Utils.fromJson(defaultPaymentData, JsonObject.class);
        String defaultPaymentDataId = "";
        if (defaultJsonObject.has(getString(R.string.bundle_paymentdata_id))) {
            defaultPaymentDataId = defaultJsonObject.get(getString(R.string.bundle_paymentdata_id)).getAsString();
        }
        String prevDefaultPaymentMethodId = "";
        if (defaultJsonObject.has(getString(R.string.bundle_paymentmethod_id))) {
            prevDefaultPaymentMethodId = defaultJsonObject.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
        }

        // Preselection order: first, stored payment data that still exists and whose method passes
        // checkPaymentData, except that "on_account" data needs its data status "accepted". Next,
        // on fixed prices only, a stored Stripe method is looked up among the customer's cards.
        // Otherwise nothing is preselected.
        if (Application.getPaymentData(defaultPaymentDataId) != null && Application.checkPaymentData(Application.getPaymentData(defaultPaymentDataId).getPaymentMethodId())) {
            if ("on_account".equals(Application.getPaymentData(defaultPaymentDataId).getLabel())
                    && "accepted".equals(Application.getPaymentData(defaultPaymentDataId).getData().get("status"))) {
                mSelectedPaymentData = Application.getPaymentData(defaultPaymentDataId);
            } else if (!"on_account".equals(Application.getPaymentData(defaultPaymentDataId).getLabel())) {
                mSelectedPaymentData = Application.getPaymentData(defaultPaymentDataId);
            }
        } else if (mIsFixedAmount && getString(R.string.stripe_db_id).equals(prevDefaultPaymentMethodId)) {
            if (!Utils.isNull(defaultPaymentDataId)) {
                mStripeMethodId = defaultPaymentDataId;
                String finalDefaultPaymentDataId = defaultPaymentDataId;
                // The customer's cards are fetched asynchronously. The card whose id matches the
                // stored data id becomes mSelectedStripeData and is drawn if the activity is still
                // alive. Retrieval errors are ignored, which leaves only mStripeMethodId set.
                CustomerSession.getInstance().getPaymentMethods(com.stripe.android.model.PaymentMethod.Type.Card, new CustomerSession.PaymentMethodsRetrievalListener() {
                    @Override
                    public void onPaymentMethodsRetrieved(List<com.stripe.android.model.PaymentMethod> list) {
                        for (com.stripe.android.model.PaymentMethod paymentMethod : list) {
                            if (finalDefaultPaymentDataId.equals(paymentMethod.id)) {
                                mSelectedStripeData = paymentMethod;
                                if (OrderSummaryFragment.this.getActivity() != null && !OrderSummaryFragment.this.getActivity().isFinishing()) {
                                    OrderSummaryFragment.this.setSelectedPaymentData();
                                }
                                return;
                            }
                        }

                        // No card matched the stored id, so no method stays selected and the user
                        // has to pick one.
                        if (mSelectedStripeData == null && !Utils.isNull(finalDefaultPaymentDataId)) {
                            mSelectedMethodId = null;
                        }
                    }

                    @Override
                    public void onError(int i, String s, StripeError stripeError) {

                    }
                });
            } else {
                mSelectedPaymentData = null;
            }
        } else {
            mSelectedPaymentData = null;
        }

        if (getArguments().getString(getString(R.string.bundle_alternative_supplier_id)) != null) {
            mAlternativeSupplier = getArguments().getString(getString(R.string.bundle_alternative_supplier_id));
        } else {
            mAlternativeSupplier = null;
        }

        // The Stripe client is created only when the key resource is present. startStripe and
        // onActivityResult call it.
        String stripeapiKey = getString(R.string.stripe_live_key);
        if (!Utils.isNull(stripeapiKey)) {
            stripe = new Stripe(getActivity(), stripeapiKey);
        }

        // Currency from the arguments, falling back to the localized "currency_code" text.
        mCurrencyCode = getArguments().getString(getString(R.string.bundle_currency_code), getString("currency_code"));

        mIsAsapBooking = getArguments().getBoolean(getString(R.string.bundle_is_asap_booking), false);
        // The ride is loaded only when a ride id was passed. Without one, mRide stays null and the
        // summary fields are not filled.
        if (b.getString(getString(R.string.bundle_rideid)) != null) {
            // Minor units; for example, 2550 is later formatted as 25.5 of the currency.
            mNettoPrice = getArguments().getLong(getString(R.string.bundle_price), 0L);
            showLoader("loading_ride");
            Backend.getDefault().get("rides", b.getString(getString(R.string.bundle_rideid)), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> {
                        hideLoader("loading_ride");
                        if (error != null) {
                            showError(error);
                        } else {
                            showError(e);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String body = response.body().string();
                    // Patch body: only the fields set on this fresh Ride are sent back for the
                    // loaded ride. These are the calculated amount from the arguments, the vehicle
                    // type (or an empty string) and possibly an order id.
                    final Ride ride = new Ride();
                    BackgroundExecutor.executeOnMainThread(() -> {
                        // Parsing and view work both run on the main thread, so mRide is set
                        // before initViews reads it.
                        mRide = Utils.fromJson(body, Ride.class);
                        long price = getArguments().getLong(getString(R.string.bundle_price), 0L);
                        ride.setCalculatedAmount(String.valueOf(price));
                        if (mVehicleType != null) {
                            ride.setVehicleType(mVehicleType);
                        } else {
                            ride.setVehicleType("");
                        }
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            try {
                                initViews();
                            } catch (SnappydbException e) {
                                e.printStackTrace();
                            }
                            hideLoader("loading_ride");
                        }
                        // Shared by both ride patches below. When a patch succeeds, the server's
                        // copy of the ride replaces mRide.
                        final Callback rideSaved = new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    if (error != null) {
                                        showError(error);
                                    } else {
                                        showError(e);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                String body = response.body().string();
                                mRide = Utils.fromJson(body, Ride.class);
                                Log.e(TAG, "onSuccess: ride saved");
                            }
                        };
                        // Order linking: a current order id that the ride lacks, or that differs
                        // from the ride's, is put on the patch. When neither the app nor the ride
                        // has an order, a new order for the current user is posted and becomes the
                        // current one. A ride that already has the current order, or has its own
                        // order while none is current, is patched without an order id.
                        String currentOrderId = Backend.getDefault().getOrderManager().getCurrentOrderId();
                        if (!Utils.isNull(currentOrderId) && (Utils.isNull(mRide.getOrderId()) || !mRide.getOrderId().equals(currentOrderId))) {
                            ride.setOrderId(currentOrderId);
                        } else if (Utils.isNull(currentOrderId) && Utils.isNull(mRide.getOrderId())) {
                            Order order = new Order();
                            order.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                            Backend.getDefault().post("orders", order, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    Order newOrder = Utils.fromJson(response.body().string(), Order.class);
                                    if (newOrder != null && newOrder.getId() != null) {
                                        Backend.getDefault().getOrderManager().setCurrentOrderId(newOrder.getId());
                                        ride.setOrderId(newOrder.getId());
                                        // The ride patch below left before this order existed: it is sent again with the order.
                                        Backend.getDefault().patch("rides", ride, mRide.getId(), rideSaved);
                                    }
                                }
                            });
                        }

                        // Sent at once in every case, before any new order exists, and carries the
                        // amount and vehicle type.
                        Backend.getDefault().patch("rides", ride, mRide.getId(), rideSaved);
                    });
                }
            });
        }

        // Registration starts here, so coupon and selection events reach this fragment from
        // creation onward.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Non-sticky events posted while paused are missed; sticky ones arrive on the next
        // register. Clearing mEventHandled lets setSelectedPaymentData draw again after the view
        // is rebuilt.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mEventHandled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // A payment or order request started before the pause may still be running, so the loader
        // is shown again. The request's callback hides it.
        if (mProcessingOrder || mProcessingPayment) {
            showLoader("loading");
        }
    }

    /**
     * Opens the payment settings screen in ordering mode, passing the ride's on-demand flag and
     * the price type. Because it uses replace with back stack, this view is rebuilt on return and
     * onActivityCreated runs again. mRide must be loaded.
     */
    private void openPaymentSettings(View view) {
        Fragment fragment = PaymentSettingsFragment.getInstance();
        Bundle bundle = new Bundle();
        bundle.putBoolean(getString(R.string.bundle_isordering), true);
        bundle.putBoolean(getString(R.string.bundle_isondemand), mRide.getOnDemand());
        bundle.putBoolean(getString(R.string.bundle_fixed_price), mIsFixedAmount);
        fragment.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
        ft.addToBackStack("paymentSettings");
        ft.replace(R.id.container, fragment, "paymentSettings");
        ft.commit();
    }

    /**
     * Recomputes transaction costs for the selected method and shows the price: one amount for
     * fixed prices, a range for metered ones. Returns early while the activity is gone or no
     * payment methods are known.
     */
    private void setPriceText() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mPaymentMethods == null) {
            return;
        }

        mTransactionCosts = 0L;
        // The discount can be larger than the price, so the base is floored at 0. For example, a
        // price of 1500 with a discount of 2000 gives 0.
        long nettoPriceWithDiscount = mNettoPrice - mDiscount;
        if (nettoPriceWithDiscount < 0) {
            nettoPriceWithDiscount = 0;
        }

        // There is no break, so every method whose id equals mSelectedMethodId overwrites the
        // costs. With no match, the costs stay 0.
        for (PaymentMethod pm : mPaymentMethods) {
            if (pm.getId().equals(mSelectedMethodId)) {
                // Percentage and fixed costs combine as base × percentage / 100 + fixed, in minor
                // units. For example, base 1500 with percentage 2 and fixed 25 gives 30 + 25 = 55,
                // truncated to a long by the cast.
                if (pm.getTransactionPercentage() != 0 && pm.getTransactionCosts() != 0) {
                    mTransactionCosts = (long) (((nettoPriceWithDiscount / 100f * (pm.getTransactionPercentage() / 100f)) + (pm.getTransactionCosts() / 100f)) * 100f);
                } else if (pm.getTransactionPercentage() != 0) {
                    mTransactionCosts = (long) (nettoPriceWithDiscount / 100f * (pm.getTransactionPercentage() / 100f) * 100f);
                } else if (pm.getTransactionCosts() != 0) {
                    // Fixed costs alone are taken as they are, already in minor units.
                    mTransactionCosts = pm.getTransactionCosts();
                } else {
                    mTransactionCosts = 0L;
                }
            }
        }

        // mNettoPrice stays the price before discount and costs, so each recalculation starts from it.
        if (mIsFixedAmount) {
            long price = nettoPriceWithDiscount + mTransactionCosts;
            mPrice.setText(Utils.priceFormat(price / 100f, mCurrencyCode));
        } else {
            long price = nettoPriceWithDiscount + mTransactionCosts;
            // Metered estimate: from the floor of the price to the ceiling of 110% of it, in whole
            // currency units. For example, 1500 gives 15 to 17, because 16.5 rounds up.
            float minp = ((float) Math.floor(price * 1f / 100f));
            float maxp = ((float) Math.ceil(price * 1.1f / 100f));
            // A zero estimate shows the on-meter text and hides the header instead of showing a
            // range from 0 to 0.
            if (price > 0) {
                mPrice.setText(String.format("%s - %s", Utils.priceFormat(minp, mCurrencyCode), Utils.priceFormat(maxp, mCurrencyCode)));
            } else {
                mPrice.setText(String.format("%s", getString("on_meter")));
                mPriceHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws the payment row from the current selection, tried in this order: PaymentData, then a
     * Stripe card, then a stored default method without data. It does nothing once a
     * PaymentDataSelectedEvent has been handled, so a late call cannot replace the user's pick.
     */
    private void setSelectedPaymentData() {
        if (!mEventHandled) {
            if (mSelectedPaymentData != null && mPaymentMethods != null) {
                boolean found = false;

                for (PaymentMethod pm : mPaymentMethods) {
                    // The data counts only if its method is among the filtered methods. A method
                    // that was filtered out leaves found false, and the prompt is shown below.
                    if (mSelectedPaymentData.getPaymentMethodId().equals(pm.getId())) {
                        found = true;
                        // Simple-payment data is not accepted together with an alternative
                        // supplier. The selection is dropped and the select prompt is shown.
                        if (pm.getLibrary().equals("simple-payment") && mAlternativeSupplier != null) {
                            mPaymentDataNumber.setText(getString("select_paymentdata"));
                            mPaymentDataLabel.setVisibility(View.GONE);
                            mPaymentDataIcon.setVisibility(View.GONE);
                            mSelectedPaymentData = null;
                            break;
                        } else {
                            if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                                mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                                mPaymentDataNumber.setVisibility(View.VISIBLE);
                            } else {
                                Log.e("TEST", "setSelectedPaymentData: geen cardnumber");
                                mPaymentDataNumber.setVisibility(View.GONE);
                            }
                            // The label falls back to the holder name when it is missing or empty.
                            if (!Utils.isNull(mSelectedPaymentData.getLabel()) && !mSelectedPaymentData.getLabel().isEmpty()) {
                                mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
                            } else {
                                mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());
                            }
                            mPaymentDataLabel.setVisibility(View.VISIBLE);
                            mPaymentDataIcon.setVisibility(View.VISIBLE);
                            // Icon name: card data with a brand uses "ady_card_<brand>", PayPal
                            // data keeps "paypal", and other types use the brand itself. For
                            // example, type "card" with brand "visa" looks up the mipmap
                            // ady_card_visa.
                            String iconName = "paypal";
                            if (mSelectedPaymentData.getBrand() != null && mSelectedPaymentData.getType().equalsIgnoreCase("card")) {
                                iconName = String.format("ady_card_%s", mSelectedPaymentData.getBrand());
                            } else {
                                if (!"paypal".equals(mSelectedPaymentData.getType())) {
                                    iconName = mSelectedPaymentData.getBrand();
                                }
                            }

                            // When the lookup gives a value that Utils.isNull treats as missing,
                            // the generic card drawable is used.
                            int icon = Application.getSharedInstance().getResId(iconName, "mipmap");
                            if (!Utils.isNull(icon)) {
                                mPaymentDataIcon.setImageResource(icon);
                            } else {
                                mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                            }
                            // Selecting data also selects its method, which setPriceText then uses
                            // for transaction costs.
                            mSelectedMethodId = mSelectedPaymentData.getPaymentMethodId();
                            break;
                        }
                    }
                }
                // Also catches data whose number and label both came out blank.
                if (!found || (mPaymentDataNumber.getText().toString().trim().isEmpty() && mPaymentDataLabel.getText().toString().trim().isEmpty())) {
                    mPaymentDataNumber.setText(getString("select_paymentdata"));
                    mPaymentDataLabel.setVisibility(View.GONE);
                    mPaymentDataIcon.setVisibility(View.GONE);
                }
            } else if (mSelectedStripeData != null) {
                // A Stripe card shows only its last four digits, for example "**** **** ****
                // 1234", plus brand and expiry in the label.
                mPaymentDataNumber.setText("**** **** **** " + mSelectedStripeData.card.last4);
                mPaymentDataNumber.setVisibility(View.VISIBLE);
                mPaymentDataLabel.setText(mSelectedStripeData.card.brand.getDisplayName() + " - " + mSelectedStripeData.card.expiryMonth + "/" + mSelectedStripeData.card.expiryYear);
                mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                mPaymentDataLabel.setVisibility(View.VISIBLE);
                mPaymentDataIcon.setVisibility(View.VISIBLE);
            } else {
                // No data is selected. The prompt is shown when no default is stored, methods are
                // unknown or an alternative supplier is set; otherwise the stored default method
                // alone is shown.
                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))
                        || Utils.isNull(mPaymentMethods) || mAlternativeSupplier != null) {
                    mPaymentDataNumber.setText(getString("select_paymentdata"));
                    mPaymentDataLabel.setVisibility(View.GONE);
                    mPaymentDataIcon.setVisibility(View.GONE);
                } else {
                    String defaultData = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}");
                    JsonObject paymentJsonObject = Utils.fromJson(defaultData, JsonObject.class);
                    String paymentDataId = "";
                    if (paymentJsonObject.has(getString(R.string.bundle_paymentdata_id))) {
                        paymentDataId = paymentJsonObject.get(getString(R.string.bundle_paymentdata_id)).getAsString();
                    }
                    if (paymentJsonObject.has(getString(R.string.bundle_paymentmethod_id))) {
                        // The stored method id becomes the selection and so drives the transaction
                        // costs in setPriceText.
                        mSelectedMethodId = paymentJsonObject.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
                    }

                    Log.e("TEST", "setSelectedPaymentData: que " + mSelectedMethodId);
                    boolean found = false;
                    // Shows the method's localized tag text with an icon chosen by tag. A matching
                    // method whose tag is none of these five is dropped from the selection, and so
                    // is a stored id that is not in the list.
                    for (PaymentMethod pm : mPaymentMethods) {
                        if (pm.getId().equals(mSelectedMethodId)) {
                            mPaymentDataNumber.setText(getString(pm.getTag()));
                            if ("creditcard_in_cab".equals(pm.getTag())) {
                                mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                            } else if ("cash_in_cab".equals(pm.getTag())) {
                                mPaymentDataIcon.setImageResource(R.drawable.cash);
                            } else if ("debitcard_in_cab".equals(pm.getTag())) {
                                mPaymentDataIcon.setImageResource(R.drawable.pin);
                            } else if ("adyen_ideal_direct".equals(pm.getTag())) {
                                mPaymentDataIcon.setImageResource(R.drawable.icon_ideal);
                            } else if ("stripe_direct".equals(pm.getTag())) {
                                mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                            } else {
                                mSelectedMethodId = null;
                            }
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        mSelectedMethodId = null;
                    }

                    // Empty tag text falls back to the prompt. Otherwise the number and icon are
                    // shown without a label.
                    if (mPaymentDataNumber.getText().toString().trim().isEmpty()) {
                        mPaymentDataNumber.setText(getString("select_paymentdata"));
                        mPaymentDataLabel.setVisibility(View.GONE);
                        mPaymentDataIcon.setVisibility(View.GONE);
                    } else {
                        mPaymentDataLabel.setVisibility(View.GONE);
                        mPaymentDataNumber.setVisibility(View.VISIBLE);
                        mPaymentDataIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Adds or removes a coupon. It does nothing until the ride has loaded.
     */
    private void toggleCoupon(View view) {
        if (mRide != null) {
            if (!mCouponActive) {
                // Adding opens CouponFragment with the ride's calculated amount and the currency.
                // The fragment is added over this screen rather than replacing it, so this
                // fragment stays registered for the CouponEvent that applies the discount.
                final Fragment fragment = new CouponFragment();
                Bundle b = new Bundle();
                b.putString(getString(R.string.bundle_price), mRide.getCalculatedAmount());
                b.putString(getString(R.string.bundle_currency_code), mCurrencyCode);
                fragment.setArguments(b);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit,
                        R.anim.dialog_enter, R.anim.dialog_exit);
                ft.add(R.id.container, fragment);
                ft.addToBackStack(null);
                ft.commit();
            } else {
                // Removing clears the coupon from the local ride and resets the price from the
                // ride's calculated amount string, which has to parse as a long. It also shows the
                // payment row again in case a full discount had hidden it.
                mRide.setAmount(null);
                mRide.setCouponId(null);
                mNettoPrice = Long.valueOf(mRide.getCalculatedAmount());
                mCouponText.setText(getString("coupon_add"));
                mPriceHeader.setText(getString("on_meter_fixed"));
                mPaymentMethodeContainer.setVisibility(View.VISIBLE);
                mCouponActive = false;
                mCouponCode = null;
                mDiscount = 0;
                setPriceText();
            }
        }
    }

    /**
     * Builds a partial Ride from the form and the price, patches the ride, and then starts payment
     * in onPerformPayment. The loader stays up across the whole chain.
     */
    private void confirmOrder(View view) {
        final Ride ride = new Ride();
        showLoader("loading");

        String flightNumber = mFlightNumber.getText().toString().trim();
        // Spinner position plus one; for example, position 2 books 3 passengers.
        ride.setPassengerCount(mPeopleCount.getSelectedItemPosition() + 1);

        ride.setCurrency(mCurrencyCode);
        if (mIsFixedAmount) {
            // Fixed total = price − discount + transaction costs; for example, 2000 − 500 + 55
            // sends "1555". Metered rides send 0 for both amounts.
            ride.setAmount(String.valueOf(mNettoPrice - mDiscount + mTransactionCosts));
        } else {
            ride.setAmount("0");
            ride.setCalculatedAmount("0");
        }

        if (!mFlightNumber.getText().toString().trim().isEmpty()) {
            ride.setFlightNumber(mFlightNumber.getText().toString().trim());
        }
        if (!mDriverNote.getText().toString().trim().isEmpty()) {
            ride.setNote(mDriverNote.getText().toString().trim());
        }

        // When the loaded ride has no amount and no coupon is active, the ride's calculated amount
        // is sent as the amount instead of the value set above.
        if (Utils.isNull(mRide.getAmount()) && !mCouponActive) {
            ride.setAmount(mRide.getCalculatedAmount());
        }
        // The discounted ride is booked under its coupon.
        if (mCouponActive) {
            ride.setCouponId(mRide.getCouponId());
        }

        // Payment trigger: a scheduled fixed-price ride is charged at "pickupTime", and ASAP or
        // metered rides at "completed". A trigger is sent only when the ride has none or a
        // different one, compared without case.
        if (Utils.isNull(mRide.getPaymentTrigger())) {
            if (!mIsAsapBooking && mIsFixedAmount) {
                ride.setPaymentTrigger("pickupTime");
            } else {
                ride.setPaymentTrigger("completed");
            }
        } else if (!mIsAsapBooking && mIsFixedAmount && !mRide.getPaymentTrigger().equalsIgnoreCase("pickupTime")) {
            ride.setPaymentTrigger("pickupTime");
        } else if ((mIsAsapBooking || !mIsFixedAmount) && !mRide.getPaymentTrigger().equalsIgnoreCase("completed")) {
            ride.setPaymentTrigger("completed");
        }

        // Choosing Stripe without a card id stops here, before the ride is patched.
        if (getString(R.string.stripe_db_id).equals(mSelectedMethodId)
                && Utils.isNull(mStripeMethodId)) {
            hideLoader("loading");
            showMessage(getString("error_no_payment_method"));
            return;
        }

        // Payment starts only after the patch succeeds, and it uses the server's copy of the ride.
        Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (error != null) {
                        showError(error);
                    } else {
                        showError(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();
                mRide = Utils.fromJson(body, Ride.class);
                OrderSummaryFragment.this.hideLoader("loading");

                OrderSummaryFragment.this.onPerformPayment();
            }
        });
    }

    /**
     * Payment goes ahead when a coupon has made the ride amount "0" or a method is selected.
     * Otherwise the no-method dialog is shown on the main thread.
     */
    private void onPerformPayment() {
        if ((mCouponActive && "0".equals(mRide.getAmount())) || (!Utils.isNull(mSelectedMethodId) && !mSelectedMethodId.equals(""))) {
            showLoader("loading");
            final String amount;
            // Payment amount: the ride amount for fixed prices. For metered rides it is the
            // constant "3000" when the trigger is "completed", and "0" otherwise.
            if (mIsFixedAmount) {
                amount = String.valueOf(mRide.getAmount());
            } else {
                if (!"completed".equalsIgnoreCase(mRide.getPaymentTrigger())) {
                    amount = "0";
                } else {
                    amount = "3000";
                }
            }
            // An existing mPayment for this ride's order is patched in place only while the
            // current order is unknown or lists no payments. Otherwise the order's payment is
            // fetched and patched, or created when the fetch fails.
            if (mPayment != null
                    && mPayment.getOrderId().equalsIgnoreCase(mRide.getOrderId())
                    && (OrderManager.getInstance().getCurrentOrder() == null || Utils.isNull(OrderManager.getInstance().getCurrentOrder().getPayments()))) {
                Payment payment = new Payment();
                // A zero-amount coupon booking is paid with the coupon payment method and without
                // payment data.
                if (mCouponActive && "0".equals(mRide.getAmount())) {
                    payment.setPaymentMethodId(Application.getSharedInstance().getCouponPaymentMethod().getId());
                } else {
                    payment.setPaymentMethodId(mSelectedMethodId);
                    if (mSelectedPaymentData != null) {
                        payment.setPaymentDataId(mSelectedPaymentData.getId());
                    }
                }
                payment.setAmount(amount);
                Backend.getDefault().patch("payments", payment, mPayment.getId(), new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        OrderSummaryFragment.this.hideLoader("loading");
                        APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(() -> {
                            if (error != null) {
                                // DEMO_PAYMENT gets its own dialog; other errors use the common
                                // error display.
                                if ("DEMO_PAYMENT".equals(error.getCode())) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString("demo_payment_selected"));
                                    builder.setPositiveButton(getString("ok"), null);
                                    builder.show();
                                } else {
                                    showError(error);
                                }
                            } else {
                                showError(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String body = response.body().string();
                        mPayment = Utils.fromJson(body, Payment.class);
                        // After the payment is saved, the next step depends on the amount and
                        // method. Amount "0" goes straight to processing, the hard-coded method id
                        // to the bank selection screen, the Stripe id to a PaymentIntent, and
                        // anything else to authorisation.
                        if ("0".equals(amount)) {
                            processPayment();
                        } else {
                            if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                startIdeal();
                            } else if (getString(R.string.stripe_db_id).equals(mSelectedMethodId)) {
                                startStripe();
                            } else {
                                authorisePayment();
                            }
                        }
                    }
                });
            } else {
                // Reads the order's payments. A success is parsed as a single Payment and patched;
                // a failure leads to creating a payment.
                Backend.getDefault().get("orders", mRide.getOrderId(), "payments", new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Payment payment = new Payment();
                        String paymentMethodId;
                        String paymentDataId = null;
                        if (mCouponActive && "0".equals(mRide.getAmount())) {
                            paymentMethodId = Application.getSharedInstance().getCouponPaymentMethod().getId();
                        } else {
                            paymentMethodId = mSelectedMethodId;
                            if (mSelectedPaymentData != null) {
                                paymentDataId = mSelectedPaymentData.getId();
                            }
                        }
                        payment.setPaymentMethodId(paymentMethodId);
                        if (paymentDataId != null) {
                            payment.setPaymentDataId(paymentDataId);
                        }
                        payment.setOrderId(mRide.getOrderId());
                        payment.setAmount(amount);
                        payment.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                        // A new payment is posted only when the current order is unknown or lists
                        // no payments. Otherwise the failed lookup is reported.
                        if (OrderManager.getInstance().getCurrentOrder() == null || Utils.isNull(OrderManager.getInstance().getCurrentOrder().getPayments())) {
                            Backend.getDefault().post("payments", payment, new Callback() {
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    OrderSummaryFragment.this.hideLoader("loading");
                                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        if (error != null) {
                                            if ("DEMO_PAYMENT".equals(error.getCode())) {
                                                // The demo payment is cleared so the next attempt
                                                // goes through the lookup again instead of patching
                                                // it.
                                                mPayment = null;
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage(getString("demo_payment_selected"));
                                                builder.setPositiveButton(getString("ok"), null);
                                                builder.show();
                                            } else {
                                                showError(error);
                                            }
                                        } else {
                                            showError(e);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                    String body = response.body().string();
                                    mPayment = Utils.fromJson(body, Payment.class);
                                    // Same dispatch as after patching an existing payment.
                                    if ("0".equals(amount)) {
                                        processPayment();
                                    } else {
                                        if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                            startIdeal();
                                        } else if (getString(R.string.stripe_db_id).equals(mSelectedMethodId)) {
                                            startStripe();
                                        } else {
                                            authorisePayment();
                                        }
                                    }
                                }
                            });
                        } else {
                            // The order has a payment that could not be read: the lookup's failure is shown.
                            APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                            BackgroundExecutor.executeOnMainThread(() -> {
                                hideLoader("loading");
                                if (error != null) {
                                    showError(error);
                                } else {
                                    showError(e);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String body = response.body().string();
                        // The fetched payment's id is the one patched with the method, data, order
                        // id and amount.
                        mPayment = Utils.fromJson(body, Payment.class);
                        Payment payment = new Payment();
                        String paymentMethodId;
                        String paymentDataId = null;
                        if (mCouponActive && "0".equals(mRide.getAmount())) {
                            paymentMethodId = Application.getSharedInstance().getCouponPaymentMethod().getId();
                        } else {
                            paymentMethodId = mSelectedMethodId;
                            if (mSelectedPaymentData != null) {
                                paymentDataId = mSelectedPaymentData.getId();
                            }
                        }
                        payment.setPaymentMethodId(paymentMethodId);
                        if (paymentDataId != null) {
                            payment.setPaymentDataId(paymentDataId);
                        }
                        payment.setOrderId(mRide.getOrderId());
                        payment.setAmount(amount);
                        Backend.getDefault().patch("payments", payment, mPayment.getId(), new Callback() {
                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    hideLoader("loading");
                                    if (error != null) {
                                        showError(error);
                                    } else {
                                        showError(e);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                String body = response.body().string();
                                mPayment = Utils.fromJson(body, Payment.class);
                                // Same dispatch as after creating a payment.
                                if ("0".equals(amount)) {
                                    processPayment();
                                } else {
                                    if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                        startIdeal();
                                    } else if (getString(R.string.stripe_db_id).equals(mSelectedMethodId)) {
                                        startStripe();
                                    } else {
                                        authorisePayment();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } else {
            BackgroundExecutor.executeOnMainThread(() -> showNoPaymentMethodError());
        }
    }

    /**
     * Opens the bank selection screen with the order id and the saved payment's amount and id. It
     * replaces this screen on the back stack.
     */
    private void startIdeal() {
        Fragment fragment = IdealBankSelectFragment.getInstance();
        Bundle b = new Bundle();
        b.putBoolean(getString(R.string.bundle_booking_ride), true);
        b.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
        b.putString(getString(R.string.bundle_payment_amount), mPayment.getAmount());
        b.putString(getString(R.string.bundle_payment_id), mPayment.getId());
        fragment.setArguments(b);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit,
                R.anim.dialog_enter, R.anim.dialog_exit);
        ft.replace(R.id.container, fragment, "ideal select bank");
        ft.addToBackStack("ideal select bank");
        ft.commit();
    }

    /**
     * Asks the backend, through payments/{id}/createPaymentIntent, to create a PaymentIntent for
     * the saved payment, then confirms it on the device with the chosen card. confirmPayment is
     * given this fragment, so the result returns through onActivityResult.
     */
    private void startStripe() {
        this.showLoader("loading");
        Backend.getDefault().post("payments", mPayment.getId() + "/createPaymentIntent", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                final String errorMessage = e.getMessage();
                BackgroundExecutor.executeOnMainThread(() -> {
                    OrderSummaryFragment.this.hideLoader("loading");
                    OrderSummaryFragment.this.showMessage(errorMessage);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String jsonResponse = response.body().string();
                JsonObject object = Utils.fromJson(jsonResponse, JsonObject.class);
                // The response has to contain client_secret; it is kept in
                // paymentIntentClientSecret.
                paymentIntentClientSecret = object.get("client_secret").getAsString();

                stripe.confirmPayment(OrderSummaryFragment.this, ConfirmPaymentIntentParams.createWithPaymentMethodId(mStripeMethodId, paymentIntentClientSecret));
            }
        });
    }

    /**
     * Submits the current order for processing after payment has succeeded. OrderManager must know
     * the current order.
     */
    private void processOrder() {
        mProcessingOrder = true;
        Order order = OrderManager.getInstance().getCurrentOrder();
        order.process(order.getId(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                OrderSummaryFragment.this.hideLoader("loading");
                mProcessingOrder = false;
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (error != null) {
                        showError(error);
                    } else {
                        showError(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();
                Order finalOrder = Utils.fromJson(body, Order.class);

                // When no default payment is stored yet, the one used here becomes the default
                // that onCreate preselects next time. That is the data id with its method id, or
                // the method id with an empty data id.
                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
                    if (mSelectedPaymentData != null) {
                        JsonObject param = new JsonObject();
                        param.addProperty(getString(R.string.bundle_paymentmethod_id), mSelectedPaymentData.getPaymentMethodId());
                        param.addProperty(getString(R.string.bundle_paymentdata_id), mSelectedPaymentData.getId());
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, param.toString());
                    } else if (mSelectedMethodId != null) {
                        JsonObject param = new JsonObject();
                        param.addProperty(getString(R.string.bundle_paymentmethod_id), mSelectedMethodId);
                        param.addProperty(getString(R.string.bundle_paymentdata_id), "");
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, param.toString());
                    }
                }

                Bundle b = new Bundle();
                // Analytics value in major units; for example, an amount of "1555" logs 15.55.
                b.putDouble("value", Double.valueOf(mRide.getAmount()) / 100);//monetary value
                b.putString("currency", mRide.getCurrency());//currency
                if (mCouponActive && mCouponCode != null) {
                    b.putString("coupon", mCouponCode);
                }
                b.putString("transaction_id", mPayment.getId());
                Utils.logFireBaseEvent("ecommerce_purchase", b);

                mProcessingOrder = false;
                // Clearing the current order and ride ids lets the next booking start with a new
                // order.
                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                // The active-ride screen gets mRide with the foreign id of the order's first ride,
                // the payment method tag and the processed order. The navigation event is sticky,
                // so it is kept for a subscriber that registers later.
                mRide.setForeignId(finalOrder.getRides().get(0).getForeignId());
                mRide.setPaymentMethod(finalOrder.getPayments().getPaymentMethod().getTag());
                mRide.setOrder(finalOrder);
                Bundle navBundle = new Bundle();
                navBundle.putSerializable(getString(R.string.bundle_ride), mRide);
                navBundle.putBoolean(getString(R.string.bundle_menu_burger), true);
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment,
                        R.id.container, animlist, false, navBundle));
                OrderSummaryFragment.this.hideLoader("loading");
            }
        });
    }

    /**
     * Posts payments/{id}/process, one request at a time. When the returned status is "captured"
     * or "completed", it continues to the order step.
     */
    public void processPayment() {
        if (!mProcessingPayment) {
            mProcessingPayment = true;
            Backend.getDefault().post("payments", mPayment.getId() + "/process", new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    if (getActivity() == null) {
                        return;
                    }

                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    mProcessingPayment = false;
                    OrderSummaryFragment.this.hideLoader("loading");

                    BackgroundExecutor.executeOnMainThread(() -> {
                        // A message containing FRAUD is checked first, before any error code, and
                        // shows a dialog suggesting cash.
                        if (e.getMessage().contains("FRAUD")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString("payment_failed_try_cash"));
                            builder.setPositiveButton(getString("ok"), null);
                            builder.show();
                        } else if (error != null) {
                            // Known error codes get their own dialogs; PAYMENT_DATA_NOT_FOUND
                            // offers to open payment settings.
                            if ("PAYMENT_DATA_NOT_FOUND".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("no_sign2pay"));
                                builder.setMessage(getString("setup_sign2pay"));
                                builder.setPositiveButton(getString("ok"), (dialog, button) -> navigateToPaymentSettings(dialog, button));
                                builder.setNegativeButton(getString("cancel"), null);
                                builder.show();
                            } else if ("S2P_ACCOUNT_NOT_VERIFIED".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_not_verified_title"));
                                builder.setMessage(getString("s2p_not_verified_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_flagged_title"));
                                builder.setMessage(getString("s2p_flagged_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("S2P_CONSUMER_BANNED".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_banned_title"));
                                builder.setMessage(getString("s2p_banned_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("S2P_INVALID_ACCOUNT".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_invalid_account"));
                                builder.setMessage(getString("s2p_invalid_account_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("ADYEN_VALIDATION".equals(error.getMessage())
                                    || error.getMessage().contains("ADYEN_VALIDATION")
                                    || e.getMessage().contains("ADYEN_CALLBACK_ERROR")) {
                                // ADYEN_VALIDATION may be the whole error message or part of it.
                                // ADYEN_CALLBACK_ERROR is searched for in the raw exception text.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("adyen_validation_error"));
                                builder.setMessage(getString("adyen_validation_message"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else {
                                showError(error);
                            }
                        } else {
                            showError(e);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String body = response.body().string();
                    mProcessingPayment = false;
                    mPayment = Utils.fromJson(body, Payment.class);
                    // !mProcessingOrder keeps a second success callback from starting the order
                    // step again.
                    if (("captured".equals(mPayment.getStatus()) || "completed".equals(mPayment.getStatus())) && !mProcessingOrder) {
                        // For ASAP bookings with an alternative supplier, this path moves the
                        // current order, not the ride, to that company before processOrderRequest.
                        if (mIsAsapBooking && mAlternativeSupplier != null) {
                            Order order = OrderManager.getInstance().getCurrentOrder();
                            Order orderForSupplier = new Order();
                            orderForSupplier.setCompanyId(mAlternativeSupplier);
                            Backend.getDefault().patch("orders", orderForSupplier, order.getId(), new Callback() {
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        hideLoader("loading");
                                        if (error != null) {
                                            showError(error);
                                        } else {
                                            showError(e);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                    processOrderRequest();
                                }
                            });
                        } else if (mIsAsapBooking) {
                            processOrderRequest();
                        } else {
                            processOrder();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Applies a coupon. It stores the discount and coupon id, and sets the ride amount to price −
     * discount + the current transaction costs; for example, 2000 − 500 + 55 gives "1555".
     */
    @Subscribe
    public void onEvent(CouponEvent event) {
        mDiscount = (long) event.getDiscount();
        mRide.setCouponId(event.getCouponId());
        mRide.setAmount(String.valueOf(mNettoPrice - mDiscount + mTransactionCosts));
        // A full discount hides the payment row. onPerformPayment then pays with the coupon method
        // when the amount is "0".
        if ((mNettoPrice - mDiscount) == 0) {
            mPaymentMethodeContainer.setVisibility(View.GONE);
        }

        mCouponText.setText(getString("coupon_remove"));
        mPriceHeader.setText(getString("discounted_price"));
        mCouponActive = true;
        mCouponCode = event.getCouponCode();
        // Transaction costs are recomputed on the discounted base for the price shown.
        setPriceText();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Fills the summary from mRide and sets the airport flags. Throws SnappydbException when the
     * POI list cannot be read.
     */
    private void initViews() throws SnappydbException {
        // Instant orders and rides without a destination address hide the destination row.
        if (mIsInstantOrder || mRide.getDestination() == null || Utils.isNull(mRide.getDestination().getAddressLine())) {
            mDestinationContainer.setVisibility(View.GONE);
        } else {
            mDestination.setText(mRide.getDestination().getAddressLine());
        }
        if (mRide.getDeparture() != null) {
            mPickupLoc.setText(mRide.getDeparture().getAddressLine());
        }

        // Scheduled rides show their requested date in the device's 24-hour or 12-hour style.
        // On-demand rides leave the time empty.
        if (!Utils.isNull(mRide.getRequestedDate()) && !mRide.getOnDemand()) {
            AbstractInstant time = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
            if (time != null) {
                if (DateFormat.is24HourFormat(getActivity())) {
                    mDate = time.toString(sDateFormatSecondary);
                } else {
                    mDate = time.toString(sDateFormat12Hour);
                }
                if (mDate != null && !mDate.isEmpty()) {
                    mTime.setText(mDate);
                }
            }
        } else if (mRide.getOnDemand()) {

        }

        // When either end has a POI code, names from the cached POI list replace the addresses. A
        // POI that matches the departure code is not also checked against the destination.
        if ((mRide.getDeparture() != null && mRide.getDeparture().getPoiCode() != null && !mRide.getDeparture().getPoiCode().isEmpty())
                || (mRide.getDestination() != null && mRide.getDestination().getPoiCode() != null && !mRide.getDestination().getPoiCode().isEmpty())) {
            ArrayList<POI> pois = Application.snappyDB.get(getString(R.string.all_pois), ArrayList.class);
            for (POI poi : pois) {
                if (poi.getCode().equals(mRide.getDeparture().getPoiCode())) {
                    mPickupLoc.setText(poi.getName());
                } else {
                    if (mRide.getDestination() != null) {
                        if (poi.getCode().equals(mRide.getDestination().getPoiCode())) {
                            mDestination.setText(poi.getName());
                        }
                    }
                }
            }

            // Airport detection checks the departure code first; the destination code is checked
            // only when the departure has none. A match sets the flag and shows the flight number
            // field.
            if (!Utils.isNull(mRide.getDeparture().getPoiCode())) {
                if ("airport".equalsIgnoreCase(mRide.getDeparture().getPoiCode())) {
                    mIsDepPoiAirport = true;
                    if (mFlightNumberContainer.getVisibility() == View.GONE) {
                        mFlightNumberContainer.setVisibility(View.VISIBLE);
                    }
                }
            } else if (mRide.getDestination() != null && !Utils.isNull(mRide.getDestination().getPoiCode())) {
                if ("airport".equalsIgnoreCase(mRide.getDestination().getPoiCode())) {
                    mIsDestPoiAirport = true;
                    if (mFlightNumberContainer.getVisibility() == View.GONE) {
                        mFlightNumberContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Posts payments/{id}/authorize, one request at a time. The response is either a 3-D Secure
     * redirect or a payment whose status decides the next step.
     */
    public void authorisePayment() {
        if (!mProcessingPayment) {
            mProcessingPayment = true;
            Backend.getDefault().post("payments", mPayment.getId() + "/authorize", new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    mProcessingPayment = false;
                    BackgroundExecutor.executeOnMainThread(() -> {
                        OrderSummaryFragment.this.hideLoader("loading");
                        APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                        if (error != null) {
                            if ("PAYMENT_DATA_NOT_FOUND".equals(error.getCode())
                                    || (error.getMessage() != null && error.getMessage().contains("PAYMENT_DATA_NOT_FOUND"))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("no_sign2pay"));
                                builder.setMessage(getString("setup_sign2pay"));
                                builder.setPositiveButton(getString("ok"), (dialog, which) -> navigateToPaymentSettings(dialog, which));
                                builder.setNegativeButton(getString("cancel"), null);
                                builder.show();
                            } else if ("S2P_ACCOUNT_NOT_VERIFIED".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_not_verified_title"));
                                builder.setMessage(getString("s2p_not_verified_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_flagged_title"));
                                builder.setMessage(getString("s2p_flagged_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("S2P_CONSUMER_BANNED".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_banned_title"));
                                builder.setMessage(getString("s2p_banned_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("S2P_INVALID_ACCOUNT".equals(error.getCode())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("s2p_invalid_account"));
                                builder.setMessage(getString("s2p_invalid_account_msg"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else if ("ADYEN_VALIDATION".equals(error.getMessage())
                                    || error.getMessage().contains("ADYEN_VALIDATION")
                                    || e.getMessage().contains("ADYEN_CALLBACK_ERROR")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString("adyen_validation_error"));
                                builder.setMessage(getString("adyen_validation_message"));
                                builder.setPositiveButton(getString("ok"), null);
                                builder.show();
                            } else {
                                showError(error);
                            }
                        } else {
                            showError(e);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    mProcessingPayment = false;
                    String body = response.body().string();
                    JsonObject paymentResp = Utils.fromJson(body, JsonObject.class);

                    // A RedirectShopper result opens Fragment3DSWebview with the issuer URL, md
                    // and paRequest from the response, and a return URL made of the app's scheme
                    // plus "://". onEvent(Event3DSAuth) finishes the authorisation.
                    if (paymentResp.has("resultCode") && paymentResp.get("resultCode").getAsString().equalsIgnoreCase("RedirectShopper")) {
                        Fragment fragment = Fragment3DSWebview.getInstance();
                        Bundle b = new Bundle();
                        b.putString(getString(R.string.bundle_action_url), paymentResp.get("issuerUrl").getAsString());
                        b.putString(getString(R.string.bundle_md), paymentResp.get("md").getAsString());
                        b.putString(getString(R.string.bundle_pa_req), paymentResp.get("paRequest").getAsString());
                        b.putString(getString(R.string.bundle_redirect_url), getString(R.string.payment_return_url_scheme) + "://");
                        fragment.setArguments(b);

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit,
                                R.anim.dialog_enter, R.anim.dialog_exit);
                        ft.replace(R.id.container, fragment);
                        ft.addToBackStack(Application.ADYEN_3DS);
                        ft.commit();
                    } else {
                        mPayment = Utils.fromJson(body, Payment.class);
                        // Authorised payments continue by the same three routes as a succeeded
                        // Stripe intent, unless the order is already being processed.
                        if ("authorised".equals(mPayment.getStatus()) && !mProcessingOrder) {
                            if (mIsAsapBooking && mAlternativeSupplier != null) {
                                Ride ride = new Ride();
                                ride.setCompanyId(mAlternativeSupplier);
                                Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                                    @Override
                                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                        String rideString = response.body().string();
                                        mRide = Utils.fromJson(rideString, Ride.class);
                                        OrderSummaryFragment.this.processOrderRequest();
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                        APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                        BackgroundExecutor.executeOnMainThread(() -> {
                                            hideLoader("loading");
                                            if (error != null) {
                                                showError(error);
                                            } else {
                                                showError(e);
                                            }
                                        });
                                    }
                                });
                            } else if (mIsAsapBooking) {
                                processOrderRequest();
                            } else {
                                processOrder();
                            }

                        } else {
                            // Any other status still moves on: ASAP bookings without an
                            // alternative supplier go to processOrderRequest, all others to
                            // processOrder.
                            if (mIsAsapBooking && mAlternativeSupplier == null) {
                                processOrderRequest();
                            } else {
                                processOrder();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Handles the result the same way as processOrder, but submits the order through
     * processRequest. The ASAP paths use it.
     */
    public void processOrderRequest() {
        mProcessingOrder = true;
        Order order = OrderManager.getInstance().getCurrentOrder();
        order.processRequest(order.getId(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                OrderSummaryFragment.this.hideLoader("loading");
                mProcessingOrder = false;
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (error != null) {
                        showError(error);
                    } else {
                        showError(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();
                Order finalOrder = Utils.fromJson(body, Order.class);

                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
                    if (mSelectedPaymentData != null) {
                        JsonObject param = new JsonObject();
                        param.addProperty(getString(R.string.bundle_paymentmethod_id), mSelectedPaymentData.getPaymentMethodId());
                        param.addProperty(getString(R.string.bundle_paymentdata_id), mSelectedPaymentData.getId());
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, param.toString());
                    } else if (mSelectedMethodId != null) {
                        JsonObject param = new JsonObject();
                        param.addProperty(getString(R.string.bundle_paymentmethod_id), mSelectedMethodId);
                        param.addProperty(getString(R.string.bundle_paymentdata_id), "");
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, param.toString());
                    }
                }

                Bundle b = new Bundle();
                b.putDouble("value", Double.valueOf(mRide.getAmount()) / 100);//monetary value
                b.putString("currency", mRide.getCurrency());//currency
                if (mCouponActive && mCouponCode != null) {
                    b.putString("coupon", mCouponCode);
                }
                b.putString("transaction_id", mPayment.getId());
                Utils.logFireBaseEvent("ecommerce_purchase", b);

                mProcessingOrder = false;
                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                mRide.setForeignId(finalOrder.getRides().get(0).getForeignId());
                mRide.setPaymentMethod(finalOrder.getPayments().getPaymentMethod().getTag());
                mRide.setOrder(finalOrder);
                Bundle navBundle = new Bundle();
                navBundle.putSerializable(getString(R.string.bundle_ride), mRide);
                navBundle.putBoolean(getString(R.string.bundle_menu_burger), true);
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment,
                        R.id.container, animlist, false, navBundle));
                OrderSummaryFragment.this.hideLoader("loading");
            }
        });
    }

    /**
     * Receives a payment choice as a sticky event, so a choice posted while this screen was paused
     * arrives when it registers again. It updates the selection fields and the row, recomputes the
     * price because transaction costs depend on the method, and removes the event so it is not
     * delivered again.
     */
    @Subscribe(sticky = true)
    public void onEvent(PaymentDataSelectedEvent event) {
        mEventHandled = true;
        // A Stripe card: its id becomes mStripeMethodId, which startStripe confirms.
        if (event.getStripeMethod() != null) {
            mSelectedMethodId = event.getPaymentmethodId();
            mSelectedStripeData = event.getStripeMethod();
            mStripeMethodId = mSelectedStripeData.id;
            mPaymentDataNumber.setText("**** **** **** " + event.getStripeMethod().card.last4);
            mPaymentDataNumber.setVisibility(View.VISIBLE);
            mPaymentDataLabel.setText(event.getStripeMethod().card.brand.getDisplayName() + " - " + event.getStripeMethod().card.expiryMonth + "/" + event.getStripeMethod().card.expiryYear);
            mPaymentDataIcon.setImageResource(R.drawable.creditcard);
            mPaymentDataLabel.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);
        } else if (event.getPaymentData() == null) {
            // A method without payment data: the method is looked up in mPaymentMethods for its
            // text and icon, and its tag is put on the ride.
            mSelectedPaymentData = null;
            mSelectedMethodId = event.getPaymentmethodId();
            for (PaymentMethod pm : mPaymentMethods) {
                if (pm.getId().equals(mSelectedMethodId)) {
                    mPaymentDataNumber.setText(getString(pm.getTag()));
                    if ("creditcard_in_cab".equals(pm.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                    } else if ("cash_in_cab".equals(pm.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.cash);
                    } else if ("debitcard_in_cab".equals(pm.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.pin);
                    } else if ("adyen_ideal_direct".equals(pm.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.adyen_ideal);
                    } else if ("stripe_direct".equals(pm.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                    }
                    mRide.setPaymentMethod(pm.getTag());
                    break;
                }
            }
            mPaymentDataLabel.setVisibility(View.GONE);
            mPaymentDataNumber.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);
        } else {
            // Payment data: shows the card number, the label or holder name, and a brand icon
            // unless the type is paypal.
            mSelectedPaymentData = event.getPaymentData();
            mSelectedMethodId = event.getPaymentmethodId();
            if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                mPaymentDataNumber.setVisibility(View.VISIBLE);
            } else {
                mPaymentDataNumber.setVisibility(View.GONE);
            }
            if (!Utils.isNull(mSelectedPaymentData.getLabel())) {
                mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
            } else {
                mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());
            }
            mPaymentDataLabel.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);
            if (!mSelectedPaymentData.getType().equals("paypal")) {
                String iconName = String.format("ady_card_%s", mSelectedPaymentData.getBrand());
                int icon = Application.getSharedInstance().getResId(iconName, "mipmap");
                if (!Utils.isNull(icon)) {
                    mPaymentDataIcon.setImageResource(icon);
                } else {
                    mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                }
            } else {
                mPaymentDataIcon.setImageResource(R.drawable.paypal);
            }
        }
        setPriceText();
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Handles the outcome of a payment finished elsewhere. A paid result marks the payment
     * "captured" and processes the order; an unpaid one marks it "canceled" and shows the failure.
     * The sticky event is removed only after the backend answers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventPaymentSuccessful event) {
        // Nothing is patched while the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        OrderSummaryFragment.this.showLoader("loading");
        Payment payment = new Payment();
        if (event.isPaid()) {
            payment.setStatus("captured");
            Backend.getDefault().patch("payments", payment, mPayment.getId(), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    OrderSummaryFragment.this.hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if (error != null) {
                            showError(error);
                        } else {
                            showError(e);
                        }
                    });
                    EventBus.getDefault().removeStickyEvent(event);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String body = response.body().string();
                    mPayment = Utils.fromJson(body, Payment.class);
                    processOrder();
                    EventBus.getDefault().removeStickyEvent(event);

                }
            });


        } else {
            payment.setStatus("canceled");
            Backend.getDefault().patch("payments", payment, mPayment.getId(), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    OrderSummaryFragment.this.hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if (error != null) {
                            showError(error);
                        } else {
                            showError(e);
                        }
                    });
                    EventBus.getDefault().removeStickyEvent(event);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String body = response.body().string();
                    mPayment = Utils.fromJson(body, Payment.class);
                    hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(() -> {
                        showMessage(getString("payment_failed"));
                        EventBus.getDefault().removeStickyEvent(event);
                    });
                }
            });

        }
    }

    /**
     * Posts a sticky navigation request to the payment settings screen, then closes the dialog.
     */
    private void navigateToPaymentSettings(DialogInterface dialog, int button) {
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment,
                R.id.container, animlist, true));
        dialog.dismiss();
    }

    /**
     * Shown when confirm is pressed with neither a selected method nor a zero-amount coupon.
     */
    private void showNoPaymentMethodError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString("error_title"));
        builder.setMessage(getString("error_no_payment_method"));
        builder.setNeutralButton(getString("ok"), null);
        builder.show();
    }

    /**
     * Completes 3-D Secure after the webview by posting md and paRes to payments/{id}/authorize3d
     * as "md" and "paResponse". If either value is missing, an error is shown and no request is
     * made.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Event3DSAuth event) {
        if (event.getMd() == null || event.getPaRes() == null) {
            BackgroundExecutor.executeOnMainThread(() -> {
                show3dsAuthError();
            });
            return;
        }
        showLoader("loading");
        JsonObject payload = new JsonObject();
        payload.addProperty("md", event.getMd());
        payload.addProperty("paResponse", event.getPaRes());
        Backend.getDefault().post("payments", payload, mPayment.getId() + "/authorize3d", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                OrderSummaryFragment.this.hideLoader("loading");
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (error != null) {
                        Log.e(TAG, "onError: " + error.getStatusCode() + "\n" + error.getMessage() + "\n" + error.getStatus());
                        if ("PAYMENT_DATA_NOT_FOUND".equals(error.getCode())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString("no_sign2pay"));
                            builder.setMessage(getString("setup_sign2pay"));
                            builder.setPositiveButton(getString("ok"), (dialog, button) -> navigateToPaymentSettings(dialog, button));
                            builder.setNegativeButton(getString("cancel"), null);
                            builder.show();
                        } else if ("S2P_ACCOUNT_NOT_VERIFIED".equals(error.getCode())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString("s2p_not_verified_title"));
                            builder.setMessage(getString("s2p_not_verified_msg"));
                            builder.setPositiveButton(getString("ok"), null);
                            builder.show();
                        } else if ("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(error.getCode())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString("s2p_flagged_title"));
                            builder.setMessage(getString("s2p_flagged_msg"));
                            builder.setPositiveButton(getString("ok"), null);
                            builder.show();
                        } else if ("S2P_CONSUMER_BANNED".equals(error.getCode())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString("s2p_banned_title"));
                            builder.setMessage(getString("s2p_banned_msg"));
                            builder.setPositiveButton(getString("ok"), null);
                            builder.show();
                        } else if ("S2P_INVALID_ACCOUNT".equals(error.getCode())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString("s2p_invalid_account"));
                            builder.setMessage(getString("s2p_invalid_account_msg"));
                            builder.setPositiveButton(getString("ok"), null);
                            builder.show();
                        } else if ("ADYEN_VALIDATION".equals(error.getCode())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString("adyen_validation_error"));
                            builder.setMessage(getString("adyen_validation_message"));
                            builder.setPositiveButton(getString("ok"), null);
                            builder.show();
                        } else {
                            showError(error);
                        }
                    } else {
                        showError(e);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                JsonObject paymentResp = Utils.fromJson(response.body().string(), JsonObject.class);
                // Only an "authorised" resultCode, compared without case, continues to the order
                // step, by the same three routes as elsewhere. Anything else shows the 3-D Secure
                // error.
                if (paymentResp.has("resultCode") && "authorised".equalsIgnoreCase(paymentResp.get("resultCode").getAsString())
                        && !mProcessingOrder) {
                    if (mIsAsapBooking && mAlternativeSupplier != null) {
                        Ride ride = new Ride();
                        ride.setCompanyId(mAlternativeSupplier);
                        Backend.getDefault().patch("rides", ride, mRide.getId(), new Callback() {
                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                String rideString = response.body().string();
                                mRide = Utils.fromJson(rideString, Ride.class);
                                OrderSummaryFragment.this.processOrderRequest();
                            }

                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    hideLoader("loading");
                                    if (error != null) {
                                        showError(error);
                                    } else {
                                        showError(e);
                                    }
                                });
                            }
                        });
                    } else if (mIsAsapBooking) {
                        processOrderRequest();
                    } else {
                        processOrder();
                    }
                } else {
                    OrderSummaryFragment.this.hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(() -> {
                        show3dsError();
                    });
                }
            }
        });
    }

    /**
     * Dialog for a 3-D Secure result that was not authorised.
     */
    private void show3dsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString("adyen_validation_error"));
        builder.setMessage(getString("3ds_auth_error"));
        builder.setNegativeButton(getString("ok"), null);
        builder.show();
    }

    /**
     * Dialog for a 3-D Secure return without md or paRes; it uses the same texts as show3dsError.
     */
    private void show3dsAuthError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString("adyen_validation_error"));
        builder.setMessage(getString("3ds_auth_error"));
        builder.setNegativeButton(getString("ok"), null);
        builder.show();
    }

}
