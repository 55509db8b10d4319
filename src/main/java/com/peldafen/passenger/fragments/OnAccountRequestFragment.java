/*
 * Lets the passenger request on-account payment by entering a debtor code, which is posted to the
 * backend under paymentMethods with the on_account and setup path parts. onCreate reads the stored
 * company's phone and name before onCreateView builds the views, so the bottom text can fill in
 * the company name. onActivityCreated then sets the call text and the toolbar and wires the
 * request button, which starts disabled. A text watcher enables the button only while the trimmed
 * code is non-empty. On success the returned payment data joins the application's list and two
 * back-stack entries are popped; on failure a dialog or a general error is shown.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OnAccountRequestFragment extends BaseFragment {

    private MenuToolbar mToolbar;
    private ViewGroup mRootView;
    private TextView mCallCompany;
    private AppCompatEditText mDebtorCode;
    private String mCompanyPhone;
    private Button mRequest;
    private String mCompanyName;

    /**
     * Sends the trimmed code as {"debtorCode": ...}. Both callbacks arrive off the main thread, so
     * each UI step is posted through BackgroundExecutor.executeOnMainThread.
     */
    private void submitDebtorCode(View v) {
        JsonObject paymentDataToSave = new JsonObject();
        paymentDataToSave.addProperty("debtorCode", mDebtorCode.getText().toString().trim());
        Backend.getDefault().post("paymentMethods", paymentDataToSave, "on_account", "setup", new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException exception) {
                // Parsing the failure message as an APIError gives null when the message is not an
                // API error body; in that case the raw exception is shown instead.
                final APIError apiError = Utils.fromJson(exception.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (apiError != null) {
                        // This code is matched case-sensitively, while the duplicate code below is
                        // matched ignoring case.
                        if("DEBTOR_NOT_FOUND".equals(apiError.getCode())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString("no_debtor_found"));
                            builder.setNegativeButton(getString("ok"), null);
                            builder.show();
                        }
                        else if ("DUPLICATE_ONACCOUNT_PAYMENTDATA".equalsIgnoreCase(apiError.getCode())){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString("duplicate_paymentdata"));
                            builder.setNegativeButton(getString("ok"), null);
                            builder.show();
                        }
                        else {
                            // Any other API error code falls through to the generic error display.
                            showError(apiError);
                        }
                    } else {
                        showError(exception);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull final Call call, @NonNull final Response response) throws IOException {
                // If the body does not parse to a PaymentData, nothing happens: no navigation and
                // no error.
                final PaymentData paymentData = Utils.fromJson(response.body().string(), PaymentData.class);
                if (paymentData != null) {
                    Application.addPaymentData(paymentData);
                    // Pops inclusively back to the entry two below the top, removing this screen
                    // and the one beneath it. With 4 entries this pops to index 2, leaving entries
                    // 0 and 1. An immediate pop must run on the main thread, and only while this
                    // screen is still shown.
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if (isAdded()) getActivity().getSupportFragmentManager().popBackStackImmediate(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    });
                }
            }
        });
    }

    /**
     * Reads the stored company JSON. When the preference is empty, both fields stay null, and
     * onCreateView then uses an empty string in place of the name.
     */
    private void getCompanyPhone(){
       String currentCompany = Application.getPrefString(R.string.shared_pref_company,"");
        if (!TextUtils.isEmpty(currentCompany)){
            Company company = Utils.fromJson(currentCompany, Company.class);
            mCompanyPhone = company.getPhoneNumber();
            mCompanyName = company.getName();
        }
    }

    public static OnAccountRequestFragment getInstance() {
        return new OnAccountRequestFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
            // The phone number becomes the text of an HTML link appended to the localized prefix.
            mCallCompany.setText(Html.fromHtml(String.format(getString("on_account_call") + "<a STYLE=\"text-decoration:none\" href=\"http://google.com\">%s</a>", mCompanyPhone)));
        mToolbar.setTitle(getString("title_on_account_request"));
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);
        mRequest.setOnClickListener((View v) -> submitDebtorCode(v));
        // Starts disabled; afterTextChanged is the only place that enables it again.
        mRequest.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView so that mCompanyName is ready for the {{company}} replacement
        // there.
        getCompanyPhone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_account_request, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mCallCompany = (TextView) mRootView.findViewById(R.id.call_text);
        mDebtorCode = (AppCompatEditText) mRootView.findViewById(R.id.debtor_name);
        mDebtorCode.setHint(getString("debiteuren_hint"));
        mRequest = (Button) mRootView.findViewById(R.id.request_button);
        mRequest.setText(getString("request_on_account"));
        ((TextView)mRootView.findViewById(R.id.top_text)).setText(getString("on_account_top_text"));
        ((TextView)mRootView.findViewById(R.id.bottom_text)).setText(getString("new_on_account_bot_text").replace("{{company}}", mCompanyName != null ? mCompanyName : ""));
        ((TextView)mRootView.findViewById(R.id.info_text)).setText(getString("no_debtor_code"));
        mDebtorCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty: "  " disables the button, while " A1 "
                // enables it. The second condition only skips enabling a button that is already
                // enabled.
                if(editable.toString().trim().isEmpty()) {
                    mRequest.setEnabled(false);
                } else if (!editable.toString().trim().isEmpty() && !mRequest.isEnabled()){
                    mRequest.setEnabled(true);
                }
            }
        });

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
