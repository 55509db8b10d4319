/*
 * Drives a bank payment through a hosted payment page in one of two modes, chosen by the fragment
 * arguments: setting up stored payment data, or paying for a booked ride. onCreate fills the
 * request fields and the mode. onActivityCreated builds the WebView clients and calls loadURL,
 * which signs the fields with HMAC-SHA256 and opens the page in another app. The result comes back
 * as a callback URI, either through the WebView client or a sticky PaymentSetupCallbackEvent, and
 * handleOverride acts on it. In setup mode it then fetches or deletes the payment data; in ride
 * mode it posts EventPaymentSuccessful. In ride mode a poller and a spinning icon also run on the
 * main thread until authorisation is seen, the user cancels or the fragment is destroyed.
 */
package com.peldafen.passenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.common.io.BaseEncoding;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventPaymentSuccessful;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class IdealSetupFragment extends BaseFragment {

    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;
    private ProgressBar mProgressBar;
    private ViewGroup mRootView;

    /**
     * Request parameters for the payment page, listed in the same alphabetical key order that
     * loadURL signs and sends them in; merchantSig receives the resulting signature.
     */
    private String brandCode,
            currencyCode,
            merchantAccount,
            merchantSig,
            merchantReference,
            paymentAmount,
            recurringContract,
            skinCode,
            sessionValidity,
            shipBeforeDate,
            shopperEmail,
            shopperLocale,
            shopperReference,
            issuerId;

    /**
     * Set only in setup mode; names the payment data record that is fetched after authorisation or
     * deleted otherwise, and is also used as merchantReference.
     */
    private String mPaymentDataId;
    /**
     * Set only in ride mode; the payment record that pollPaymentStatus checks. While it is null,
     * polling does nothing.
     */
    private String mPaymentId;

    private Button mCancel;
    private TextView mPollerText;
    private ImageView mPollerIconRing;
    /**
     * mPoller and animationRunnable are kept as fields so the same instances can be rescheduled
     * and cancelled through BackgroundExecutor.
     */
    private Runnable mPoller;
    private Runnable animationRunnable;

    /**
     * Set in onDestroy during ride mode; stops both the poll and the icon animation from
     * scheduling themselves again.
     */
    private boolean mStopPolling = false;
    /**
     * Base URL of the payment page; loadURL appends the encoded query string to it.
     */
    private String mUrl;

    /**
     * True selects ride mode; false, the default when the booking key is absent, selects setup
     * mode.
     */
    private boolean mBookRide;
    private String mOrderId;
    private String mPaymentAmount;

    /**
     * Set when onActivityCreated finds shopperEmail still empty, so that onCreate calls loadURL
     * once the fields are filled.
     */
    private boolean needLoad;

    /**
     * Reloads the saved payment data after authorisation. The callbacks arrive off the main
     * thread, so all UI work is posted back to it.
     */
    private void fetchPaymentData() {
        Backend.getDefault().get("paymentData", mPaymentDataId, new Callback() {

            private void showPaymentError(APIError error, IOException ex) {
                if (error != null) {
                    showError(error);
                } else {
                    showError(ex);
                }
            }

            // Stores the record only when it holds data, then pops the three topmost back stack
            // entries: with five entries the position is 2, and popping it inclusively leaves two.
            // Fewer than three entries would make getBackStackEntryAt fail.
            private void handlePaymentData(String body) {
                PaymentData pd = Utils.fromJson(body, PaymentData.class);
                hideLoader("loader");
                if (!pd.getData().isEmpty()) {
                    Application.addPaymentData(pd);
                }
                int position = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3;
                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(position).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                hideLoader("loader");
                // The exception message is parsed as an API error body; when that yields null,
                // showPaymentError falls back to showing the exception itself.
                APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> showPaymentError(apiError, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body does I/O, so it happens here on the callback thread and only
                // the resulting string is passed to the main thread.
                String body = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> handlePaymentData(body));
            }
        });
    }

    /**
     * Removes the payment data record after a result other than authorised. Success and failure of
     * the delete lead to the same navigation, popping the three topmost entries as
     * handlePaymentData does.
     */
    private void deletePaymentData() {
        Backend.getDefault().delete("paymentData", mPaymentDataId, new Callback() {

            private void handleDeleteFailure() {
                hideLoader("loader");
                int position = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3;
                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(position).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            private void handleDeleteSuccess() {
                hideLoader("loader");
                int position = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3;
                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(position).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                BackgroundExecutor.executeOnMainThread(() -> handleDeleteFailure());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                BackgroundExecutor.executeOnMainThread(() -> handleDeleteSuccess());
            }
        });
    }


    public IdealSetupFragment() {
    }

    public static IdealSetupFragment getInstance() {
        return new IdealSetupFragment();
    }

    /**
     * Handles the callback URI from the payment page. An authResult of AUTHORISED counts as
     * success; any other value, including a missing parameter, counts as failure. Returning true
     * stops the WebView from loading the callback URL itself.
     */
    private boolean handleOverride(Uri uri) {
        showLoader("loader");
        String authRes = uri.getQueryParameter("authResult");
        if ("AUTHORISED".equals(authRes)) {
            // Polling is cancelled in either mode because the result is now known.
            BackgroundExecutor.cancel(mPoller);
            if (mBookRide == false) {
                // The fetch of the stored payment data runs after a 2000 ms delay.
                BackgroundExecutor.executeOnMainThread(() -> fetchPaymentData(), 2000);
            } else {
                EventBus.getDefault().postSticky(new EventPaymentSuccessful(true));
                hideLoader("loader");
                // Pops down to and including the bank selection entry.
                getActivity().getSupportFragmentManager().popBackStack("ideal select bank", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            if (mBookRide == false) {
                // Any non-authorised result in setup mode discards the pending payment data.
                BackgroundExecutor.executeOnMainThread(() -> deletePaymentData());
            } else {
                EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
                hideLoader("loader");
                getActivity().getSupportFragmentManager().popBackStack("ideal select bank", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        return true;
    }

    /**
     * Spins the ring 360 degrees over 750 ms and, until polling stops, schedules itself again
     * after 1500 ms, so each turn is followed by a pause of about 750 ms.
     */
    private void animatePollerIcon(AccelerateDecelerateInterpolator accelerateDecelerateInterpolator) {
        mPollerIconRing.animate().rotationBy(360).setDuration(750).setInterpolator(accelerateDecelerateInterpolator).start();
        if (!mStopPolling) {
            BackgroundExecutor.executeOnMainThread(animationRunnable, 1500);
        }
    }

    /**
     * Asks the backend for the ride payment and checks its stored callback map. An AUTHORISATION
     * eventCode whose success value is the string "true" finishes the flow; anything else
     * schedules another poll in 15000 ms. Nothing happens without a payment id or after polling
     * was stopped.
     */
    private void pollPaymentStatus() {
        if (mPaymentId != null) {
            if (!mStopPolling) {
                Backend.getDefault().get("payments", mPaymentId, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // a failed poll schedules no further poll
                    }

                    private void handlePaymentResponse(String body) {
                        Payment payment = Utils.fromJson(body, Payment.class);
                        if (payment.getAdyenCallback() != null) {
                            if ("AUTHORISATION".equals(payment.getAdyenCallback().get("eventCode")) && "true".equals(payment.getAdyenCallback().get("success"))){
                                EventBus.getDefault().postSticky(new EventPaymentSuccessful(true));
                                hideLoader("loader");
                                // Flag 0 pops down to the order summary entry but keeps that entry
                                // on the stack, unlike the inclusive pops used elsewhere.
                                getActivity().getSupportFragmentManager().popBackStack(OrderSummaryFragment.class.toString(), 0);
                            } else {
                                BackgroundExecutor.executeOnMainThread(mPoller, 15000);
                            }
                        } else {
                            BackgroundExecutor.executeOnMainThread(mPoller, 15000);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> handlePaymentResponse(body));
                    }
                });
            }
        }
    }

    /**
     * Cancel button handler: stops pending polls and animation frames, reports failure through the
     * sticky event and leaves by the same bank selection pop as handleOverride.
     */
    private void cancelPayment(View v) {
        BackgroundExecutor.cancel(mPoller);
        BackgroundExecutor.cancel(animationRunnable);
        EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
        hideLoader("loader");
        getActivity().getSupportFragmentManager().popBackStack("ideal select bank", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Back handling applies only in setup mode; in ride mode the press does nothing here. With an
     * empty back stack the app is closed instead of popping.
     */
    public void backPressed() {
        if (!mBookRide) {
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                EventBus.getDefault().post(new CloseAppEvent());
            }
        }
    }

    /**
     * Signs the request fields and opens the payment page outside the app. The signed string is
     * all key names joined by colons, followed by all values joined by colons in the same order;
     * the first %s takes the key list.
     */
    public void loadURL() {
        String format = "brandCode:currencyCode:issuerId:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode";
        // Colons inside sessionValidity are escaped with a backslash because the timestamp
        // contains them and colon separates fields in the signed string; the other values are used
        // as they are.
        String input = String.format(
                "%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
                format,
                brandCode,
                currencyCode,
                issuerId,
                merchantAccount,
                merchantReference,
                paymentAmount,
                recurringContract,
                sessionValidity.replace(":", "\\:"),
                shipBeforeDate,
                shopperEmail,
                shopperLocale,
                shopperReference,
                skinCode
        );
        String mecrhantSigPre = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            String hmacKey = getString(R.string.adyen_ideal_hmac_live);
            final BaseEncoding baseEncoding = BaseEncoding.base16();
            // The key resource is hex text; base16 decoding turns each pair of hex digits into one
            // key byte.
            byte[] decoded = baseEncoding.decode(hmacKey);
            SecretKeySpec secret_key = new SecretKeySpec(decoded, "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] digested = sha256_HMAC.doFinal(input.getBytes());

            // Base64.DEFAULT ends its output with a newline, which trim removes before the
            // signature goes into the URL.
            mecrhantSigPre = Base64.encodeToString(digested, Base64.DEFAULT);
            merchantSig = mecrhantSigPre.trim();
            Log.e("merchsig", "loadURL: \n" + input);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }


        // Installs the clients that catch the callback scheme and show page progress.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        String urlMargin = "brandCode=%s&currencyCode=%s&issuerId=%s&merchantAccount=%s&merchantReference=%s&paymentAmount=%s&recurringContract=%s&sessionValidity=%s&shipBeforeDate=%s&shopperEmail=%s&shopperLocale=%s&shopperReference=%s&skinCode=%s&merchantSig=%s";
        String fullUrl = null;
        try {
            // Every value is URL encoded, so the colons of the timestamp and the signature's +, /
            // and = characters reach the page as query data.
            fullUrl = String.format(
                    urlMargin,
                    URLEncoder.encode(brandCode, "UTF-8"),
                    URLEncoder.encode(currencyCode, "UTF-8"),
                    URLEncoder.encode(issuerId, "UTF-8"),
                    URLEncoder.encode(merchantAccount, "UTF-8"),
                    URLEncoder.encode(merchantReference, "UTF-8"),
                    URLEncoder.encode(paymentAmount, "UTF-8"),
                    URLEncoder.encode(recurringContract, "UTF-8"),
                    URLEncoder.encode(sessionValidity, "UTF-8"),
                    URLEncoder.encode(shipBeforeDate, "UTF-8"),
                    URLEncoder.encode(shopperEmail, "UTF-8"),
                    URLEncoder.encode(shopperLocale, "UTF-8"),
                    URLEncoder.encode(shopperReference, "UTF-8"),
                    URLEncoder.encode(skinCode, "UTF-8"),
                    URLEncoder.encode(merchantSig, "UTF-8")
            );
            Log.d("test", "loadURL: \n" + fullUrl);
            try {
                // First tries an explicitly named browser activity; if that activity is not
                // installed, any app that handles ACTION_VIEW for the URL opens it instead.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setData(Uri.parse(mUrl + "?" + fullUrl));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl + "?" + fullUrl)));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers for events, builds the WebView clients and starts the load. In ride mode it also
     * starts the poller icon animation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);

        mWebViewClient = new WebViewClient() {

            // Used on platforms that pass a WebResourceRequest; here the callback is recognised by
            // an exact scheme match.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme())) {
                    return handleOverride(request.getUrl());
                }
                // Schemes other than http and https are handed to another app; if no app can
                // handle them, returning true keeps the WebView from trying to load them. Ordinary
                // web URLs return false and load in the WebView.
                if (request.getUrl().toString().startsWith("http") == false) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        return true; // App isn't installed
                    }
                }
                return false;
            }

            // Older overload that takes a plain string; here the callback is recognised by the URL
            // starting with the scheme text.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(getString(R.string.adyen_callback_scheme))) {
                    Uri uri = Uri.parse(url);
                    return handleOverride(uri);
                }
                if (url.startsWith("http") == false) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        return true; // App isn't installed
                    }
                }
                return false;
            }
        };
        mChromeClient = new WebChromeClient() {

            // Shows and updates the bar while progress is below 99, and hides it at 99 or 100.
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 99) {
                    mProgressBar.setProgress(progress);

                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                super.onProgressChanged(view, progress);
            }
        };

        // shopperEmail is filled in onCreate, which runs first, so normally the page loads here;
        // otherwise needLoad hands the load back to onCreate.
        if (!Utils.isNull(shopperEmail)) {
            loadURL();
        } else {
            needLoad = true;
        }

        // The null check keeps a repeated onActivityCreated from starting a second animation
        // chain.
        if (animationRunnable == null && mBookRide) {
            AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
            animationRunnable = () -> animatePollerIcon(accelerateDecelerateInterpolator);

            BackgroundExecutor.executeOnMainThread(animationRunnable);
        }
    }

    /**
     * Reads the mode and ids from the arguments and fills every request field. A payment data id
     * selects setup mode even when booking keys are also present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            issuerId = getArguments().getString(getString(R.string.bundle_issuer_id));
            if (getArguments().containsKey(getString(R.string.bundle_paymentdata_id))) {
                mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
            } else if (getArguments().containsKey(getString(R.string.bundle_booking_ride))) {
                mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride));
                mOrderId = getArguments().getString(getString(R.string.bundle_orderid));
                mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount));
                mPaymentId = getArguments().getString(getString(R.string.bundle_payment_id));
            }
        }

        brandCode = "ideal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);
        // Setup mode sends a fixed amount string of "1" with a RECURRING contract; ride mode sends
        // the passed amount with ONECLICK.
        paymentAmount = mBookRide ? mPaymentAmount : "1";
        recurringContract = mBookRide ? "ONECLICK" : "RECURRING";
        skinCode = getString(R.string.adyen_ideal_skincode);

        // The session stays valid for two hours from now in UTC; its ISO text becomes
        // sessionValidity and its calendar date becomes shipBeforeDate.
        MutableDateTime dateTimeNowUTC = MutableDateTime.now(DateTimeZone.UTC);
        dateTimeNowUTC.addHours(2);


        sessionValidity = dateTimeNowUTC.toString();

        // %02d pads single digits, so month 3 prints as 03.
        shipBeforeDate = String.format(Locale.US, "%d-%02d-%02d", dateTimeNowUTC.getYear(), dateTimeNowUTC.getMonthOfYear(), dateTimeNowUTC.getDayOfMonth());
        merchantReference = mBookRide ? mOrderId : mPaymentDataId;

        showLoader("loader");
        // The current user is read synchronously; its email and id become shopperEmail and
        // shopperReference.
        User currentUser = Backend.getDefault().getUserManager().getCurrentUser();
        hideLoader("loader");
        shopperEmail = currentUser.getEmail();
        shopperLocale = Locale.getDefault().getLanguage();
        shopperReference = currentUser.getId();

        if (needLoad) {
            loadURL();
        }

        mUrl = "https://live.adyen.com/hpp/skipDetails.shtml";
        // Wraps pollPaymentStatus in one Runnable so the same instance can be scheduled and
        // cancelled repeatedly.
        mPoller = () -> pollPaymentStatus();
    }

    /**
     * Inflates the layout, looks up the poller views and wires the cancel button to cancelPayment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = mRootView.findViewById(R.id.webview);
        mProgressBar = mRootView.findViewById(R.id.progress_bar);
        mPollerIconRing = mRootView.findViewById(R.id.payment_poller_icon_ring);
        mPollerText = mRootView.findViewById(R.id.payment_poller_text);
        mCancel = mRootView.findViewById(R.id.poller_cancel);

        mCancel.setText(getString("user_cancelled_payment"));
        mPollerText.setText(getString("payment_in_progress"));

        mCancel.setOnClickListener(v -> cancelPayment(v));

        return mRootView;
    }

    /**
     * In ride mode, stops all rescheduling and removes pending polls and animation frames before
     * the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if (mBookRide == true) {
            mStopPolling = true;
            BackgroundExecutor.cancel(animationRunnable);
            BackgroundExecutor.cancel(mPoller);
        }
        super.onDestroy();
    }

    /**
     * Receives the callback URI when it reaches the app from outside the WebView, such as from the
     * external browser. The sticky event is removed first so that registering again in onResume
     * does not deliver it a second time.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PaymentSetupCallbackEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        this.handleOverride(event.getUri());
        Toast.makeText(getActivity(), "handleOverride", Toast.LENGTH_SHORT).show();
    }

    /**
     * Because the fragment unregisters while paused, sticky callback events wait until onResume
     * registers again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // In ride mode, restarts polling and animation after a pause as long as onDestroy has not
        // stopped them; the first poll runs at once instead of waiting 15000 ms.
        if (mBookRide && !mStopPolling && mPoller != null) {
            BackgroundExecutor.executeOnMainThread(mPoller);
            BackgroundExecutor.executeOnMainThread(animationRunnable);
            mStopPolling = false;
        }


    }
}
