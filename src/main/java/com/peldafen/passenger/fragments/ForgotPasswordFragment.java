/*
 * Asks for an email address, checks its format and asks the backend user manager to send a
 * password reset. onActivityCreated can prefill the field from the email argument. On success a
 * message is shown, and dismissing it pops back to the previous screen. On failure, a
 * USER_NOT_FOUND code gets its own message and other errors go to showError. Both outcomes run on
 * the main thread and hide the loader first.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ForgotPasswordFragment extends BaseFragment {
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mEmail;
    private Button mButton;
    private ViewGroup mRootView;
    private TextView mInfoText;
    private TextView mEmailTitle;

    public static ForgotPasswordFragment getInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mEmail = mRootView.findViewById(R.id.forgot_password_email);
        mEmail.setHint(getString(R.string.forgot_password_hint));
        mInfoText = mRootView.findViewById(R.id.info_text);
        mInfoText.setText(getString("forgot_pw_info"));
        mEmailTitle = mRootView.findViewById(R.id.email);
        mEmailTitle.setText(getString("prompt_email"));
        mButton = mRootView.findViewById(R.id.forgot_password_button);
        mButton.setText(getString("button_send"));
        // Set in onCreateView, so the button works even when onActivityCreated returns early
        // below.
        mButton.setOnClickListener((view) -> sendResetEmail(view));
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

        // With no activity, or one that is finishing, the toolbar setup and email prefill are
        // skipped.
        if (getActivity() == null || getActivity().isFinishing()) return;

        mMenuToolbar.setTitle(getString("title_forgot_password"));
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);

        if(getArguments() != null && getArguments().containsKey(getString(R.string.bundle_email))) {
            // Prefills only an empty field, so text already in the field is not overwritten by the
            // argument.
            if(mEmail.getText().toString().length() == 0) {
                mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
            }
        }
    }

    private void sendResetEmail(View view) {
        // The trimmed input must match Android's Patterns.EMAIL_ADDRESS; otherwise only a message
        // is shown and no request is sent. The same trimmed string is what gets sent below.
        if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString().trim()).matches()) {
            showMessage(getString(R.string.error_invalid_email));
        } else {
            showLoader("loading");
            Backend.getDefault().getUserManager().resetPassword(mEmail.getText().toString().trim(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A JSON error body in the exception message becomes an APIError; otherwise
                    // error is null and the exception itself is shown.
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> handleFailure(error, e));
                }

                @Override
                public void onResponse(Call call, Response response){
                    BackgroundExecutor.executeOnMainThread(() -> showSuccess());
                }

                private void showSuccess() {
                    hideLoader("loading");
                    // The message is shown only while an activity is attached; its dismiss
                    // listener pops the back stack.
                    if (getActivity() != null) {
                        showMessage(getString("pasword_reset_successful")).setOnDismissListener(dialogInterface -> onResetDismissed(dialogInterface));
                    }
                }

                private void onResetDismissed(DialogInterface dialogInterface) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                private void handleFailure(APIError error, IOException e) {
                    hideLoader("loading");
                    if (error != null) {
                        // The code is matched case-sensitively; any other APIError goes to
                        // showError.
                        if ("USER_NOT_FOUND".equals(error.getCode())) {
                            showMessage(getString("user_not_found"));
                        } else {
                            showError(error);
                        }
                    } else {
                        showError(e);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references to the destroyed view tree; onCreateView assigns them again if the
        // view is recreated.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mButton = null;
    }
}
