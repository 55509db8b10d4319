/*
 * Shows one on-account payment entry (a debtor) and lets the user relabel it, make it the default
 * payment method, or delete it. The entry arrives as a serialized PaymentData in the arguments.
 * onCreateView binds and labels the views, and onActivityCreated then fills them and attaches
 * listeners, so the two must run in that order. The default choice lives in a shared pref as JSON
 * holding a payment-method id and a payment-data id, and it is matched against this entry's id.
 * Save and delete call the backend and pop the back stack once the server answers.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

public class OnAccountDetailsFragment extends BaseFragment {
    private MenuToolbar mToolbar;
    private ViewGroup mRootView;

    private TextView mDebtorName;
    private TextView mStatus;
    private AppCompatEditText mDescription;
    private Switch mDefaultSwitch;
    private Button mSave;
    /**
     * Starts as the entry from the arguments and is replaced by the server's copy after a
     * successful update or delete.
     */
    private PaymentData mDebtorData;
    private ViewGroup mRemoveContainer;

    public OnAccountDetailsFragment() {
        // Required empty public constructor
    }

    static public OnAccountDetailsFragment getInstance() {
        return new OnAccountDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mToolbar.setTitle(getString("title_on_account_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        // The entry is read under the bundle_paypal key, although it is on-account data.
        if (getArguments() != null) {
            mDebtorData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal));
        }
        // The "{}" default makes a missing pref parse as an empty object, so both ids stay "" and
        // the switch stays off.
        JsonObject pmJson = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
        String dataId = "";
        String methodId = "";
        if (pmJson.has(getString(R.string.bundle_paymentdata_id))) {
            dataId = pmJson.get(getString(R.string.bundle_paymentdata_id)).getAsString();
        }
        if (pmJson.has(getString(R.string.bundle_paymentmethod_id))) {
            methodId = pmJson.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
        }
        // For example, a stored payment-data id of "42" and an entry id of "42" turn the switch
        // on. This happens before the listener is attached, so it does not rewrite the pref.
        if (dataId.equals(mDebtorData.getId())) {
            mDefaultSwitch.setChecked(true);
        }
        mDebtorName.setText(mDebtorData.getHolderName());
        mStatus.setText(mDebtorData.getOnAccountStatus());
        // A label is filled in only when present; otherwise the field stays empty and shows its
        // hint.
        if (!Utils.isNull(mDebtorData.getLabel())) {
            mDescription.setText(mDebtorData.getLabel());
        }
        mSave.setOnClickListener(v -> updatePaymentData(v));
        mRemoveContainer.setOnClickListener(v -> showDeleteConfirmation(v));
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDefaultToggled(buttonView, isChecked));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_account_details, container, false);
        mDebtorName = mRootView.findViewById(R.id.debtor_name);
        mStatus = mRootView.findViewById(R.id.status);
        mDescription = mRootView.findViewById(R.id.description);
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mSave = mRootView.findViewById(R.id.button);
        mRemoveContainer = mRootView.findViewById(R.id.remove_container);

        mToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        TextView debtorDesc = mRootView.findViewById(R.id.debtor_description);
        debtorDesc.setText(getString("debtor_name"));

        TextView statusTitle = mRootView.findViewById(R.id.status_title);
        statusTitle.setText(getString("on_account_status"));
        TextView descTitle = mRootView.findViewById(R.id.description_title);
        descTitle.setText(getString("description"));

        mDescription.setHint(getString("description_hint"));

        TextView defaultText = mRootView.findViewById(R.id.set_default_text);
        defaultText.setText(getString("set_as_default"));

        mSave.setText(getString("update_paymentmethod"));
        TextView remove = mRootView.findViewById(R.id.remove);
        remove.setText(getString("paymentmethod_remove"));
        return mRootView;
    }

    /**
     * Turning the switch on overwrites the pref with this entry's two ids, replacing any other
     * default. Turning it off removes the pref entirely.
     */
    private void onDefaultToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            JsonObject pmJson = new JsonObject();
            pmJson.addProperty(getString(R.string.bundle_paymentmethod_id), mDebtorData.getPaymentMethodId());
            pmJson.addProperty(getString(R.string.bundle_paymentdata_id), mDebtorData.getId());
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, pmJson.toString());
        } else {
            Application.removePref(R.string.shared_pref_default_paymentmethod);
        }
    }

    /**
     * Deletion needs a confirming "yes"; "no" only closes the dialog.
     */
    private void showDeleteConfirmation(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString("delete_paymentdata"));
        builder.setPositiveButton(getString("yes"), (dialog, which) -> deletePaymentMethod(dialog, which));
        builder.setNegativeButton(getString("no"), null);
        builder.show();

    }

    /**
     * onFailure does nothing, so a failed delete leaves the screen unchanged with no message.
     */
    private void deletePaymentMethod(DialogInterface dialog, int which) {
        Backend.getDefault().delete("paymentData", mDebtorData.getId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                // The response is parsed as the deleted entry and handed to the application so it
                // can drop its copy.
                mDebtorData = Utils.fromJson(responseBody, PaymentData.class);
                Application.getSharedInstance().deletePaymentData(mDebtorData);
                // A checked switch means this entry was the default, so the pref is cleared and
                // does not point at a deleted entry.
                if (mDefaultSwitch.isChecked()) {
                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                }
                // This runs on the OkHttp thread: the back stack changes on the main thread, and
                // only while this screen is still shown.
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                });
            }
        });
    }

    /**
     * Only the data map is sent. The label is written into mDebtorData's own map before the
     * request, so the local copy already holds the new label even if the patch fails. A
     * description of "  Work  " is sent as "Work".
     */
    private void updatePaymentData(View view) {
        PaymentData update = new PaymentData();


        mDebtorData.getData().put("label", mDescription.getText().toString().trim());

        update.setData(mDebtorData.getData());
        showLoader("loading");
        Backend.getDefault().patch("paymentData", update, mDebtorData.getId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                // A parseable API error is shown as such; otherwise the raw IOException is shown.
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() -> handleError(error, e));

            }

            private void handleError(APIError error, IOException e) {
                if (error != null) {
                    showError(error);
                } else {
                    showError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                // The server's copy replaces the local entry before the screen closes.
                mDebtorData = Utils.fromJson(responseBody, PaymentData.class);
                hideLoader("loading");
                // The back stack changes on the main thread, and only while this screen is still shown.
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
                });
            }
        });
    }

    /**
     * Both overrides only delegate to BaseFragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
