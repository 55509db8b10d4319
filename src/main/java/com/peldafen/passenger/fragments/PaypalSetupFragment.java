/*
 * Runs a PayPal payment-setup session in a WebView and acts on its result. onCreate fills the
 * session fields from resources, the arguments and the current user. loadURL signs those fields
 * with HMAC-SHA256 and form-posts them, with the signature, to the hosted page. When the page
 * navigates to the callback scheme, or a PaymentSetupCallbackEvent arrives over EventBus,
 * handleOverride reads authResult: AUTHORISED fetches the paymentData record named by the bundle
 * id and stores it in Application, and any other value deletes that record. Both outcomes end by
 * popping this screen and the entry beneath it off the back stack.
 */
package com.peldafen.passenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.google.common.io.BaseEncoding;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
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
import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;

public class PaypalSetupFragment extends BaseFragment {

    private ViewGroup mRootView;
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;

    /**
     * Base64 HMAC of the signing string, set by loadURL and sent as the last form field.
     */
    private String merchantSig;

    /**
     * Session fields that go into both the signing string and the form post, in the same
     * alphabetical key order in both lists of loadURL.
     */
    private String brandCode;
    private String currencyCode;
    private String merchantAccount;
    private String merchantReference;
    private String paymentAmount;
    private String recurringContract;
    private String sessionValidity;
    private String shipBeforeDate;
    private String shopperEmail;
    private String shopperLocale;
    private String shopperReference;
    private String skinCode;
    private String mUrl;
    private ProgressBar mProgressBar;
    /**
     * Id of the backend paymentData record from the arguments; it also serves as merchantReference
     * and is fetched or deleted once the result is known.
     */
    private String mPaymentDataId;
    /**
     * Set by onActivityCreated when shopperEmail is still null there, marking loadURL as deferred;
     * onCreate checks it.
     */
    private boolean needLoad;

    public PaypalSetupFragment() {
    }

    /**
     * Deletes the record for mPaymentDataId after a result other than AUTHORISED. Whether the
     * delete fails or succeeds, the screen closes the same way, so the user is not left on the
     * payment page.
     */
    private void deletePaymentData() {
        Backend.getDefault().delete("paymentData", mPaymentDataId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoader("loader");
                // The back stack changes on the main thread, and only while this screen is still shown.
                BackgroundExecutor.executeOnMainThread(() -> {
                    // Pops inclusively to the entry second from the top, which removes this screen
                    // and the one below it; with 5 entries, index 3 and everything above it go,
                    // leaving 3. At least two entries must be on the stack.
                    if (isAdded()) getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                hideLoader("loader");
                // The back stack changes on the main thread, and only while this screen is still shown.
                BackgroundExecutor.executeOnMainThread(() -> {
                    // Same two-level pop as in the failure branch.
                    if (isAdded()) getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                });
            }
        });
    }

    public static PaypalSetupFragment getInstance() {
        return new PaypalSetupFragment();
    }

    /**
     * Handles a callback URL from the page or from the event bus. Returning true tells the WebView
     * that the app handled the URL, so the callback address itself is never loaded. The loader
     * shown here is hidden by whichever backend callback finishes.
     */
    private boolean handleOverride(Uri url) {
        showLoader("loader");
        // Only the exact value AUTHORISED counts as success; a missing authResult gives null and
        // takes the delete branch.
        if ("AUTHORISED".equals(url.getQueryParameter("authResult"))) {
            BackgroundExecutor.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Fetches the record so that the app learns the newly stored payment method.
                    Backend.getDefault().get("paymentData", mPaymentDataId, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The error body arrives in the exception message; when it does not
                            // parse to an APIError, the raw exception is shown instead.
                            final APIError errResponse = Utils.fromJson(e.getMessage(), APIError.class);
                            hideLoader("loader");
                            BackgroundExecutor.executeOnMainThread(() -> showResultError(errResponse, e));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            PaymentData paymentData = Utils.fromJson(response.body().string(), PaymentData.class);
                            hideLoader("loader");
                            // A record with an empty data list is not added to Application, but
                            // the screen still closes.
                            if (!paymentData.getData().isEmpty()) {
                                Application.addPaymentData(paymentData);
                            }
                            // The back stack changes on the main thread, and only while this screen is still shown.
                            BackgroundExecutor.executeOnMainThread(() -> {
                                if (isAdded()) getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            });
                        }

                        private void showResultError(APIError errResponse, IOException e) {
                            if (errResponse != null) {
                                showError(errResponse);
                            } else {
                                showError(e);
                            }
                        }
                    });
                }
            }, 2000);
        } else {
            BackgroundExecutor.executeOnMainThread(() -> deletePaymentData());
        }
        return true;
    }

    /**
     * Builds the signed form for the payment page and posts it into the WebView. It needs mWebView
     * from onCreateView and every session field from onCreate, and it attaches the clients built
     * in onActivityCreated before posting.
     */
    public void loadURL() {

        // field names first, then the values in the same order
        String stringToSign = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
                "brandCode:currencyCode:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode",
                brandCode,
                currencyCode,
                merchantAccount,
                merchantReference,
                paymentAmount,
                recurringContract,
                sessionValidity.replace(":", "\\:"),
                shipBeforeDate,
                shopperEmail,
                shopperLocale,
                shopperReference,
                skinCode);

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            String keyHex = getString(R.string.adyen_ideal_hmac_live);
            // The key resource is read as hexadecimal, so each pair of hex digits becomes one key
            // byte.
            byte[] keyBytes = BaseEncoding.base16().decode(keyHex);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "HmacSHA256");
            mac.init(key);

            // The string is turned into bytes with the platform default charset before the MAC is
            // computed.
            byte[] utf8EncodedHmacSha256 = mac.doFinal(stringToSign.getBytes());
            // A 32-byte SHA-256 MAC becomes 44 Base64 characters. DEFAULT mode ends the output
            // with a newline, which trim removes before the signature goes into the form.
            merchantSig = Base64.encodeToString(utf8EncodedHmacSha256, Base64.DEFAULT).trim();
            Log.d("merchsig", "loadURL: " + merchantSig);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // The clients are attached before the post, so the callback URL and the progress of this
        // first load are both caught.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // A form post: each value is URL-encoded, so the server reads back the values signed above.
        try {
            // Keys follow the same order as the signing string, with merchantSig appended last.
            String postData =
                    "brandCode=%s&" +
                           "currencyCode=%s&" +
                           "merchantAccount=%s&" +
                           "merchantReference=%s&" +
                           "paymentAmount=%s&" +
                           "recurringContract=%s&" +
                           "sessionValidity=%s&" +
                           "shipBeforeDate=%s&" +
                           "shopperEmail=%s&" +
                           "shopperLocale=%s&" +
                           "shopperReference=%s&" +
                           "skinCode=%s&" +
                           "merchantSig=%s";

            // Encoding turns '@' in the email into %40 and '+', '/' or '=' in the signature into
            // %2B, %2F or %3D, so a '+' is not read back as a space.
            postData = String.format(postData,
                                            URLEncoder.encode(brandCode, "UTF-8"),
                                            URLEncoder.encode(currencyCode, "UTF-8"),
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

            // After URL encoding every character is ASCII, so getBytes yields the same bytes under
            // any ASCII-compatible default charset.
            mWebView.postUrl(mUrl, postData.getBytes());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering here delivers any pending sticky PaymentSetupCallbackEvent at once; onPause
        // and onResume unregister and register again later.
        EventBus.getDefault().register(this);

        mWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                if (url.startsWith(getString(R.string.adyen_callback_scheme))) {
                    Uri uri = Uri.parse(url);
                    return handleOverride(uri);
                }
                // Other non-http links, such as an app link, are handed to the system; if no app
                // can open one, returning true stops the WebView from loading it.
                if (!url.startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {
                        return true;
                    }
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme())) {
                    return handleOverride(request.getUrl());
                }
                if (!request.getUrl().toString().startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignore) {
                        return true;
                    }
                }
                return false;
            }
        };


        mChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 99 the bar follows the load; at 99 or 100 it is hidden, and INVISIBLE
                // keeps its layout space.
                if (newProgress < 99) {
                    mProgressBar.setProgress(newProgress);
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        };

        // The form can only be signed once shopper data is present; otherwise the load is deferred
        // through needLoad.
        if (!Utils.isNull(shopperEmail)) {
            loadURL();
        } else {
            needLoad = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mPaymentDataId stays null, and so does merchantReference.
        if (getArguments() != null) {
            mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
        }

        // initialize variables
        brandCode = "paypal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);
        // A zero amount with a RECURRING contract sets up the contract without charging anything.
        paymentAmount = "0";
        recurringContract = "RECURRING";
        skinCode = getString(R.string.adyen_paypal_skincode);


        // The session ends one hour from now in UTC; toString gives an ISO-8601 timestamp
        // containing colons, which loadURL escapes for signing.
        MutableDateTime date = MutableDateTime.now(DateTimeZone.UTC);
        date.add(DurationFieldType.hours(), 1);
        sessionValidity = date.toString();

        // The ship date is the calendar day of that same instant, zero-padded, so month 3 and day
        // 7 give -03-07; at 23:30 UTC it already falls on the next day. Locale.US keeps the digits
        // ASCII whatever the device locale.
        shipBeforeDate = String.format(Locale.US, "%d-%02d-%02d", date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());

        merchantReference = mPaymentDataId;
        showLoader("loader");
        // The signed-in user supplies shopperEmail and shopperReference, so a user must be signed
        // in before this screen opens.
        User user = Backend.getDefault().getUserManager().getCurrentUser();
        hideLoader("loader");


        shopperEmail = user.getEmail();
        // Only the language code, such as nl or en, not a full locale tag.
        shopperLocale = Locale.getDefault().getLanguage();
        shopperReference = user.getId();

        if (needLoad) {
            loadURL();
        }
        // This is the address that loadURL posts the form to.
        mUrl = "https://live.adyen.com/hpp/skipDetails.shtml";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
        mWebView = (WebView) mRootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The subscription is sticky, so a callback posted before this screen registers is still
     * delivered; MAIN_ORDERED queues it on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PaymentSetupCallbackEvent event) {
        // The event is removed first, so a later registration in onResume does not deliver the
        // same result twice.
        EventBus.getDefault().removeStickyEvent(event);
        handleOverride(event.getUri());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused leaves new sticky events waiting until onResume registers
        // again.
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
    }

}
