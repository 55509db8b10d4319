/*
 * Shows one stored PayPal payment-data entry, passed in the arguments, and lets the user edit its
 * label, mark it as default or delete it. onActivityCreated reads the PaymentData and the stored
 * default, fills the views, and then attaches the save, remove and default-switch listeners.
 * Saving sends a new PaymentData that carries only the label under the existing id. Deleting asks
 * for confirmation, deletes on the backend, removes the entry locally and clears the default
 * preference when this entry was the default. Both paths pop this screen off the back stack once
 * the backend answers successfully.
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

import androidx.annotation.NonNull;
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

public class PaypalDetailFragment extends BaseFragment {

    private MenuToolbar mToolbar;
    private ViewGroup mRootView;
    private TextView mPaypalAccount;
    private TextView mName;
    private ImageView mIcon;
    private AppCompatEditText mDescription;
    private Button mButton;
    private Switch mDefaultSwitch;
    private PaymentData mPaypalData;
    private ViewGroup mRemoveContainer;

    /**
     * The label is trimmed before saving. The loader stays up until either callback runs, and is
     * hidden in both.
     */
    private void savePaypalDetails(View v) {
        final PaymentData paymentData = new PaymentData();
        paymentData.getData().put("label", mDescription.getText().toString().trim());
        showLoader("loading");
        paymentData.save(new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException exception) {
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
                // hideLoader is called here from the callback thread, before the main-thread post.
                hideLoader("loading");
                // The back stack changes on the main thread, and only while this screen is still shown.
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                });
            }
        }, mPaypalData.getId());
    }

    /**
     * Only the success path acts; on failure nothing happens, the screen stays open and no message
     * is shown.
     */
    private void deletePaypalAccount(DialogInterface dialog, int which) {
        Backend.getDefault().delete("paymentData", mPaypalData.getId(), new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException exception) {

            }

            @Override
            public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
                // The local list is changed only after the backend confirms the delete.
                Application.getSharedInstance().deletePaymentData(mPaypalData);
                // A checked switch means the stored default points to this entry, so the default
                // is removed along with it.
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

    public static PaypalDetailFragment getInstance() {
        return new PaypalDetailFragment();
    }

    private void showDeleteDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString("delete_paymentdata"));
        // The delete runs only from the yes button; no just closes the dialog.
        builder.setPositiveButton(getString("yes"), (DialogInterface dialog, int which) -> deletePaypalAccount(dialog, which));
        builder.setNegativeButton(getString("no"), null);
        builder.show();
    }

    /**
     * The default payment method is stored as JSON holding this method's payment-method and
     * payment-data ids; unchecking removes it whichever method was stored.
     */
    private void onDefaultToggled(CompoundButton buttonView, boolean isChecked) {
        // Stores JSON such as {"<paymentmethod id key>": methodId, "<paymentdata id key>":
        // dataId}. Unchecking removes the preference whichever method was stored.
        if (isChecked) {
            JsonObject object = new JsonObject();
            object.addProperty(getString(R.string.bundle_paymentmethod_id), mPaypalData.getPaymentMethodId());
            object.addProperty(getString(R.string.bundle_paymentdata_id), mPaypalData.getId());
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, object.toString());
        } else {
            Application.removePref(R.string.shared_pref_default_paymentmethod);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setTitle(getString("title_paypal_detail"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        if (getArguments() != null) {
            mPaypalData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal));
        }
        // A missing preference is read as "{}", so has() is false and the switch stays unchecked.
        // The match is made on the payment-data id only.
        JsonObject defaults = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
        if (defaults.has(getString(R.string.bundle_paymentdata_id))
                && defaults.get(getString(R.string.bundle_paymentdata_id)).getAsString().equals(mPaypalData.getId())) {
            // This is set before the listener is attached below, so restoring the state does not
            // rewrite the preference.
            mDefaultSwitch.setChecked(true);
        }
        mPaypalAccount.setText(mPaypalData.getHolderName());
        mName.setText(mPaypalData.getType());
        mDescription.setText(mPaypalData.getLabel());
        mIcon.setImageResource(R.drawable.paypal);
        // Listeners are attached last, after mPaypalData is read, since each handler uses it.
        mButton.setOnClickListener((View view) -> savePaypalDetails(view));
        mRemoveContainer.setOnClickListener((View view) -> showDeleteDialog(view));
        mDefaultSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onDefaultToggled(buttonView, isChecked));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses a bank-details layout. Its bank_number view shows the holder name and
        // bank_description shows the payment type.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_details, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mPaypalAccount = (TextView) mRootView.findViewById(R.id.bank_number);
        mName = (TextView) mRootView.findViewById(R.id.bank_description);
        mIcon = (ImageView) mRootView.findViewById(R.id.bank_icon);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button) mRootView.findViewById(R.id.button);
        mRemoveContainer = (ViewGroup) mRootView.findViewById(R.id.remove_container);
        ((TextView) mRootView.findViewById(R.id.remove)).setText(getString("paymentmethod_remove"));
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
