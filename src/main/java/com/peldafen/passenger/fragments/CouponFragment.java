/*
 * Lets a passenger type a coupon code, checks it against the backend's coupon endpoint and hands
 * the validated coupon back to the previous screen. Focus on the code field drives the flow:
 * gaining focus clears the field and hides the result area, typing shows the Validate button, and
 * validating drops focus, hides the button and sends the uppercased code. Network callbacks hop to
 * the main thread. There, a success stores mCoupon, colours the field green and fills the discount
 * text, while known error codes turn the hint red. Use coupon posts mCoupon as a sticky
 * CouponEvent and pops the back stack.
 */
package com.peldafen.passenger.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Coupon;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class CouponFragment extends BaseFragment {
    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private AppCompatEditText mCouponCode;
    private Button mValidate;
    private Button mUseCoupon;
    private TextView mPriceNumber;
    private TextView mDiscountNumber;
    private TextView mDiscountedPrice;
    private ViewGroup mBottomContainer;
    private ImageView mImage;
    private TextView mTopText;
    private TextView mFarePrice;
    private TextView mFareDiscount;

    /**
     * Currency used to format fixed discounts, taken from the arguments in onCreate with
     * getString("currency_code") as the fallback.
     */
    private String mCurrencyCode;
    /**
     * Last coupon parsed by handleSuccess; calculatePrice reads its type and amount, and useCoupon
     * posts it unchanged.
     */
    private Coupon mCoupon;
    /**
     * Set by calculatePrice: the raw amount for a fixed coupon, or the amount divided by 100 for a
     * percentage coupon.
     */
    private float discount;
    /**
     * Obtained in onActivityCreated; the focus listener and onDestroy both use it, so both rely on
     * that step having run.
     */
    private InputMethodManager imm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_coupon, container, false);
        mToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);

        mCouponCode = mRootView.findViewById(R.id.code);
        mCouponCode.setHint(getString("enter_coupon"));
        mPriceNumber = mRootView.findViewById(R.id.price_number);
        mDiscountNumber = mRootView.findViewById(R.id.discount_number);
        mDiscountedPrice = mRootView.findViewById(R.id.discounted_price);

        mValidate = mRootView.findViewById(R.id.button_validate);
        mValidate.setText(getString("button_validate_code"));

        mUseCoupon = mRootView.findViewById(R.id.button_use);
        mUseCoupon.setText(getString("use_coupon"));

        mBottomContainer = mRootView.findViewById(R.id.bottom_container);
        mImage = mRootView.findViewById(R.id.coupon_icon);
        mTopText = mRootView.findViewById(R.id.top_text);
        mTopText.setText(getString("add_coupon_top_text"));

        mFarePrice = mRootView.findViewById(R.id.price);
        mFarePrice.setText(getString("coupon_price_text"));
        mFareDiscount = mRootView.findViewById(R.id.discount);
        mFareDiscount.setText(getString("coupon_discount_text"));
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle; a missing currency key falls back to the default currency string.
        mCurrencyCode = getArguments().getString(getString(R.string.bundle_currency_code), getString("currency_code"));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setCancel();
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(getString("coupon_add_title"));

        // Fetched before the listeners below are attached, because the focus listener calls imm as
        // soon as focus changes.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mValidate.setOnClickListener((view) -> validateCoupon(view));
        mUseCoupon.setOnClickListener((view) -> useCoupon(view));
        mCouponCode.setOnFocusChangeListener((view, hasFocus) -> onCouponFocusChanged(view, hasFocus));
        mCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The Validate button's visibility is the gate that validateCoupon checks. Text
                // changes made while the field is unfocused, such as the text written by
                // handleSuccess or cleared by handleFailure, leave the button as it is.
                if (!s.toString().trim().isEmpty() && mCouponCode.isFocused()) {
                    mValidate.setVisibility(View.VISIBLE);
                } else if (mCouponCode.isFocused()) {
                    mValidate.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping outside the field clears its focus, which hides the soft keyboard through
        // onCouponFocusChanged.
        mRootView.setOnClickListener((view) -> onRootClick(view));
    }

    private void onRootClick(View view) {
        mCouponCode.clearFocus();
    }

    private void onCouponFocusChanged(View view, boolean hasFocus) {
        // Focusing the field starts a new attempt: the old text, including any appended validated
        // label, is cleared, the colour is reset and the result area is hidden. Clearing the text
        // also fires onTextChanged with empty input, which hides Validate.
        if (hasFocus) {
            mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
            mCouponCode.setText("");
            imm.showSoftInput(mCouponCode, InputMethodManager.SHOW_IMPLICIT);
            mBottomContainer.setVisibility(View.GONE);
        } else
            imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
    }

    private void useCoupon(View view) {
        // Sticky posting keeps the event in the bus, so a subscriber that registers after this pop
        // still receives the coupon.
        EventBus.getDefault().postSticky(new CouponEvent(mCoupon));
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void validateCoupon(View view) {
        // Acts only while the button is visible, that is while the focused field held non-blank
        // text. Hiding it below means repeated taps send no second request until the field is
        // focused and edited again.
        if (mValidate.getVisibility() == View.VISIBLE) {
            // Dropping focus first hides the keyboard through the focus listener.
            mCouponCode.clearFocus();
            showLoader("loading");
            mValidate.setVisibility(View.INVISIBLE);
            // The query keys and values are passed to get() in this order and must stay paired by
            // index.
            ArrayList<String> queryKeys = new ArrayList<>();
            queryKeys.add("couponCode");
            ArrayList<String> queryValues = new ArrayList<>();
            // The code is uppercased and trimmed, so " abc12 " is sent as "ABC12".
            queryValues.add(mCouponCode.getText().toString().toUpperCase().trim());
            Backend.getDefault().get("coupon", queryKeys, queryValues, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The exception message is parsed as an APIError JSON body; a plain network
                    // error yields null and falls through to showError(e).
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> handleFailure(error, e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on the callback thread, and only the resulting string is
                    // passed to the main thread.
                    String json = response.body().string();
                    BackgroundExecutor.executeOnMainThread(() -> handleSuccess(json));
                }

                private void handleSuccess(String json) {
                    // mCoupon is stored even when the fragment is no longer added; only the view
                    // updates below are skipped.
                    mCoupon = Utils.fromJson(json, Coupon.class);
                    // The answer can come after the screen was left; its colours need the activity.
                    if (!isAdded()) return;
                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                    mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                    // Appends the validated label, after a space, to the code already shown in the
                    // field.
                    mCouponCode.setText(String.format("%s %s", mCouponCode.getText().toString(), getString("validated")));
                    mBottomContainer.setVisibility(View.VISIBLE);
                    // Fills the discount text from mCoupon, so it must run after mCoupon is
                    // assigned above.
                    calculatePrice();
                    hideLoader("loading");
                }

                private void handleFailure(APIError error, IOException e) {
                    if (!isAdded()) return;
                    // Any failure hides the result area. The listed error codes are compared
                    // case-insensitively, and each one clears the field and shows its own red
                    // hint. Other codes and plain exceptions go to showError.
                    mBottomContainer.setVisibility(View.GONE);
                    if (error != null) {
                        if ("KMKEQ".equalsIgnoreCase(error.getCode())
                        || "COUPON_NOT_FOUND".equalsIgnoreCase(error.getCode())) {
                            mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setHint(getString("coupon_unavailable"));
                            mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setText("");
                        } else if ("GY0E4".equalsIgnoreCase(error.getCode())) {
                            mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setHint(getString("coupon_depleted"));
                            mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setText("");
                        } else if ("COUPON_EXPIRED".equalsIgnoreCase(error.getCode())) {
                            mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setHint(getString("coupon_expired"));
                            mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setText("");
                        } else if ("COUPON_USED".equalsIgnoreCase(error.getCode())) {
                            mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setHint(getString("coupon_already_used"));
                            mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                            mCouponCode.setText("");
                        } else {
                            showError(error);
                        }
                    } else {
                        showError(e);
                    }
                    hideLoader("loading");
                }
            });
        }
    }

    private void calculatePrice() {
        // Divisor shared by both branches: fixed amounts are divided by it for display, and
        // percentage amounts for storage.
        float scale = 100;
        // A discount type other than fixed or percentage leaves both the discount text and the
        // discount field unchanged.
        if ("fixed".equals(mCoupon.getDiscountType())) {
            // Float.valueOf throws NumberFormatException if the amount is not numeric. A fixed
            // amount of "250" is shown as priceFormat(2.5, currency).
            discount = Float.valueOf(mCoupon.getAmount());
            // Html.fromHtml with a flags argument exists only from Android N, so older versions
            // use the single-argument form; both branches divide by 100.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mDiscountNumber.setText(Html.fromHtml((String.format("<b> \t%s </b>", Utils.priceFormat((discount / 100), mCurrencyCode)))));
            } else {
                mDiscountNumber.setText(Html.fromHtml((String.format("<b> \t%s </b>", Utils.priceFormat((discount / scale), mCurrencyCode))), Html.FROM_HTML_MODE_COMPACT));
            }
        } else if ("percentage".equals(mCoupon.getDiscountType())) {
            // An amount of "20" stores 0.2 in discount, and the text then shows that value
            // followed by a literal percent sign.
            discount = Float.valueOf(mCoupon.getAmount()) / scale;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mDiscountNumber.setText(Html.fromHtml(String.format("<b> \t%s%%</b>", discount)));
            } else {
                mDiscountNumber.setText(Html.fromHtml(String.format("<b> \t%s%%</b>", discount), Html.FROM_HTML_MODE_COMPACT));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard using the field's window token, through the imm set in
        // onActivityCreated.
        imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
    }
}
