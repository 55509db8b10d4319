/*
 * Shows one saved payment card passed in the arguments and lets the user mark it as default,
 * rename it or delete it. onActivityCreated fills the views from the card and checks the default
 * switch when the card's id matches the id stored in the default-payment-method preference. It
 * then picks a brand icon, and only after that attaches the listeners. The default choice lives in
 * that preference as a small JSON object holding a payment method id and a payment data id.
 * Renaming and deleting go through the backend, and a response pops back to the previous screen on
 * the main thread.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CreditcardDetailFragment extends BaseFragment {
    private ViewGroup mRootView;
    /**
     * Card read from the arguments in onActivityCreated; without arguments it stays null and the
     * card views stay empty.
     */
    private PaymentData card;
    private TextView mCardHolder;
    private TextView mCardNumber;
    private TextView mCardDescription;
    private TextView mExpireDate;
    private AppCompatEditText mDescription;
    private Switch mDefaultSwitch;
    private Button mButton;
    private MenuToolbar mToolbar;
    private ViewGroup mRemoveContainer;
    private ImageView mBrand;
    private TextView mCardHolderTitle;
    private TextView mCardDescriptionTitle;
    private TextView mExpireDateTitle;
    private TextView mDescriptionTitle;

    public static CreditcardDetailFragment getInstance() {
        return new CreditcardDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_creditcard_details, container, false);
        mCardHolder = mRootView.findViewById(R.id.card_holder);
        mCardNumber = mRootView.findViewById(R.id.creditcard_card_number);
        mExpireDate = mRootView.findViewById(R.id.expire_date);
        // This and mCardDescriptionTitle below look up the same view id, so a card label set in
        // onActivityCreated replaces the title text set here.
        mCardDescription = mRootView.findViewById(R.id.card_number_title);
        mDescription = mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mButton = mRootView.findViewById(R.id.button2);
        mButton.setText(getString("update_paymentmethod"));
        mToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mRemoveContainer = mRootView.findViewById(R.id.remove_container);
        mBrand = mRootView.findViewById(R.id.card_brand);
        mCardHolderTitle = mRootView.findViewById(R.id.card_holder_title);
        mCardHolderTitle.setText(getString("card_holder"));
        mCardDescriptionTitle = mRootView.findViewById(R.id.card_number_title);
        mCardDescriptionTitle.setText(getString("personal"));
        mExpireDateTitle = mRootView.findViewById(R.id.expire_date_title);
        mExpireDateTitle.setText(getString("expire_date_title"));
        mDescriptionTitle = mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));
        mRootView.<TextView>findViewById(R.id.set_default_text).setText(getString("set_as_default"));
        mRootView.<TextView>findViewById(R.id.remove).setText(getString("paymentmethod_remove"));
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are optional; without them only the toolbar and listeners are set up.
        if (getArguments() != null)
            card = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_creditcard));

        mToolbar.setTitle(getString("title_creditcard_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if (card != null) {
            mCardHolder.setText(card.getHolderName());
            mCardNumber.setText(card.getCardNumber());
            if (card.getLabel() != null) {
                mCardDescription.setText(card.getLabel());
                // The label fills both the description field and the shared title view; a card
                // without a label keeps the field's hint and the title's default text.
                mDescription.setText(card.getLabel());
            }
            mExpireDate.setText(card.getExpireDate());

            // The preference defaults to "{}", which parses to an empty object, so both ids stay
            // empty strings and the switch stays off.
            JsonObject jsonDefault = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
            String paymentDataId = "";
            if (jsonDefault.has(getString(R.string.bundle_paymentdata_id))) {
                paymentDataId = jsonDefault.get(getString(R.string.bundle_paymentdata_id)).getAsString();
            }
            String paymentMethodId = "";
            if (jsonDefault.has(getString(R.string.bundle_paymentmethod_id))) {
                paymentMethodId = jsonDefault.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
            }
            // The switch is checked here, before its listener is attached at the end of this
            // method, so loading the screen does not rewrite the preference.
            if (paymentDataId.equals(card.getId())) {
                mDefaultSwitch.setChecked(true);
            }
            String drawable = null;
            // Brand names map to mipmap names with an ady_card_ prefix: "visa" becomes
            // "ady_card_visa", a name that already has the prefix is kept, and a null brand is
            // passed on as null.
            if (card.getBrand() != null && !card.getBrand().startsWith("ady_card_")) {
                drawable = String.format("ady_card_%s", card.getBrand());
            } else {
                drawable = card.getBrand();
            }
            int resource = Application.getSharedInstance().getResId(drawable, "mipmap");
            // If Utils.isNull treats the looked-up resource id as null, the generic credit card
            // drawable is shown instead.
            if (!Utils.isNull(resource)) {
                mBrand.setImageResource(resource);
            } else {
                mBrand.setImageResource(R.drawable.creditcard);
            }
        }
        mDefaultSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> onDefaultSwitchChanged(buttonView, isChecked)));
        mRemoveContainer.setOnClickListener((view) -> showDeleteConfirmation(view));
        mButton.setOnClickListener((view) -> updateCard(view));
    }

    private void onDefaultSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking stores this card's method id and data id as the only default, replacing any
        // other card's entry; unchecking removes the preference altogether, leaving no default.
        if (isChecked) {
            JsonObject jsonDefault = new JsonObject();
            jsonDefault.addProperty(getString(R.string.bundle_paymentmethod_id), card.getPaymentMethodId());
            jsonDefault.addProperty(getString(R.string.bundle_paymentdata_id), card.getId());
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, jsonDefault.toString());
        } else {
            Application.removePref(R.string.shared_pref_default_paymentmethod);
        }
    }

    private void showDeleteConfirmation(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString("delete_paymentdata"));
        builder.setPositiveButton(getString("yes"), (dialog, which) -> deleteCard(dialog, which));
        // A null listener on No only dismisses the dialog.
        builder.setNegativeButton(getString("no"), null);
        builder.show();
    }

    private void deleteCard(DialogInterface dialog, int which) {
        // Runs only after the user confirms in the dialog; the delete request is keyed by the
        // card's id.
        Backend.getDefault().delete("paymentData", card.getId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response){
                // OkHttp calls onResponse for any HTTP status, so the local copy is removed and
                // the screen popped whatever status the server returns.
                Application.getSharedInstance().deletePaymentData(card);
                // If this card was the default, the stored default is dropped as well, so no
                // deleted card stays selected.
                if (mDefaultSwitch.isChecked()) {
                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                }
                // The back stack changes on the main thread, and only while this screen is still shown.
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                });
            }
        });
    }

    private void updateCard(View view) {
        // A fresh PaymentData carries only the trimmed label in its data map; the card's id is
        // passed to save as the last argument.
        PaymentData paymentData = new PaymentData();
        paymentData.getData().put("label", mDescription.getText().toString().trim());
        showLoader("loading");
        paymentData.save(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() -> handleFailure(error, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and discarded; only the arrival of a response matters here.
                response.body().string();
                hideLoader("loading");
                // The back stack changes on the main thread, and only while this screen is still shown.
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                });
            }

            private void handleFailure(APIError error, IOException e) {
                // An error body parsed from the exception message goes to showError as an
                // APIError; otherwise the exception itself is shown.
                if (error != null) {
                    showError(error);
                } else {
                    showError(e);
                }
            }
        }, card.getId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
