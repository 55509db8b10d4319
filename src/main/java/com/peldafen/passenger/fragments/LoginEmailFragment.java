/*
 * Signs a user in with email and password, then routes them by the account the server returns.
 * onCreateView binds the views and wires the password watcher, the login button and the
 * forgot-password link; onActivityCreated then sets up the toolbar, which it needs from
 * onCreateView. login sends the credentials, and its success callback stores the user, current
 * user id and access token before it either shows the blocked-user dialog or fetches the company,
 * may patch the language, and posts a sticky navigation event to the main activity or to phone
 * validation. Failures reach handleLoginError on the main thread, which picks a dialog or a screen
 * by HTTP status.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.snappydb.SnappydbException;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class LoginEmailFragment extends BaseFragment {
    public static final int RC_SIGN_IN = 9001;

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private TextView mEmailText;
    private AppCompatEditText mEmail;
    private AppCompatEditText mPassword;
    private Button mButton;
    private TextView mForgotPassword;

    private static final String TAG = "LoginFragment";

    public LoginEmailFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a bare instance with no arguments; nothing in this fragment reads arguments.
     */
    static public LoginEmailFragment getInstance(){
        return  new LoginEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mMenuToolbar was bound in onCreateView, which runs before this callback; it is styled
        // only while the host activity is alive and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(getString("title_login"));
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
        // The toolbar id comes from the R class of the taxibrouwerestec package, not from this
        // module's R.
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mEmailText = mRootView.findViewById(R.id.login_email_text);
        mEmailText.setText(getString("login_email"));

        // The shared login layout also holds social sign-in buttons; they are hidden so that only
        // email login is offered.
        mRootView.findViewById(R.id.login_facebook).setVisibility(View.GONE);
        mRootView.findViewById(R.id.login_google).setVisibility(View.GONE);

        mEmail = mRootView.findViewById(R.id.login_email);
        mEmail.setHint(getString("login_email_hint"));
        mPassword = mRootView.findViewById(R.id.login_email_password);
        mPassword.setHint(getString("login_password_hint"));
        // mButton is assigned a few lines below; the watcher reads it only when the password text
        // changes, by which time it is set.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The login button shows only while the password is non-empty: typing one
                // character shows it, and clearing the field hides it again.
                if (s.length() > 0) {
                    mButton.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.GONE);

                }
            }
        });
        mButton = mRootView.findViewById(R.id.login_email_button);
        mButton.setText(getString("button_login"));
        mButton.setOnClickListener(view -> login(view));

        mForgotPassword = mRootView.findViewById(R.id.login_forgot_password);
        mForgotPassword.setText(getString("login_forgot_password"));
        mForgotPassword.setOnClickListener(v -> openForgotPassword(v));
        return mRootView;
    }

    /**
     * Email and password go to the backend untrimmed, unlike openForgotPassword, which trims the
     * email; both results arrive on OkHttp's callback thread.
     */
    private void login(View view) {
        // The loader is hidden on the error path and on both success paths, before the blocked
        // dialog shows.
        showLoader("loading");
        Backend.getDefault().getUserManager().loginEmail(mEmail.getText().toString(), mPassword.getText().toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException message is parsed as a JSON API error; when no APIError comes
                // out, handleLoginError treats the failure as a possible connectivity problem.
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> handleLoginError(error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once; the JSON holds a "user" object and an "id" that
                // is stored as the access token.
                JsonObject responseJson = Utils.fromJson(response.body().string(), JsonObject.class);
                User user = Utils.fromJson(responseJson.get("user").toString(), User.class);

                try {
                    // The put and the current-user-id pref share one try, so if the put throws,
                    // the id pref is not set, but the access token below is still stored and login
                    // goes on.
                    Application.snappyDB.put(user.getId(), user);
                    Application.setPrefString(R.string.shared_pref_current_user_id, user.getId());
                } catch (SnappydbException e) {
                    e.printStackTrace();
                }
                Application.setPrefString(R.string.property_access_token, responseJson.get("id").getAsString());
                // A user who left this screen meanwhile is not taken anywhere.
                if (getActivity() == null) return;

                if (!user.isBlocked()) {
                    Log.d(TAG, "onSuccess: backend login ");
                    hideLoader("loading");
                    // The company fetch is not awaited; its raw body is kept for the dial button
                    // in closeAppBlocked, and a failure is ignored.
                    Backend.getDefault().get("users", user.getId(), "company", new Callback() {

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Application.setPrefString(R.string.shared_pref_company, response.body().string());
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {

                        }
                    });
                    // The language code of the device locale, for example "nl".
                    String locale = Locale.getDefault().getLanguage();
                    // When the device language differs from the stored one, it is patched to the
                    // server in upper case, for example "nl" becomes "NL". Navigation then waits
                    // for the patch response; a failed patch shows its error on this screen.
                    if (!locale.isEmpty() && !locale.equalsIgnoreCase(user.getLanguage())) {
                        // The patch body carries only the language, so the update is limited to
                        // that field.
                        User updateUser = new User();
                        updateUser.setLanguage(locale.toUpperCase());
                        // The target id is the one the user manager reports as current, not the id
                        // read from this response.
                        Backend.getDefault().patch("users", updateUser, Backend.getDefault().getUserManager().getCurrentUserId(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    // Falls back to showing the raw IOException when no APIError
                                    // was parsed or when showError(error) returns null.
                                    if (error == null || showError(error) == null) showError(e);
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                User updatedUser = Utils.fromJson(response.body().string(), User.class);
                                try {
                                    // The server's updated user replaces the copy stored under the
                                    // same id a moment earlier.
                                    Application.snappyDB.put(updatedUser.getId(), updatedUser);
                                } catch (SnappydbException e) {
                                    e.printStackTrace();
                                }
                                // Nothing navigates once the user has left this screen.
                                if (getActivity() == null) return;
                                if (updatedUser.isPhoneVerified()) {
                                    // Navigation is posted as a sticky event, so a subscriber that
                                    // registers later still receives it.
                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                } else {
                                    // The phone screen gets the number on record and the
                                    // verify-only flag, so it only checks that number.
                                    Bundle data = new Bundle();
                                    data.putString(getString(R.string.bundle_phone_number), updatedUser.getPhoneNumber());
                                    data.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, data));

                                }

                            }
                        });
                    } else if (user.isPhoneVerified()) {
                        // The stored language already matches, so navigation happens at once with
                        // no patch request.
                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                    } else {
                        Bundle data = new Bundle();
                        data.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                        data.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, data));
                    }

                } else {
                    // A blocked user gets no navigation; the dialog must be built on the main
                    // thread.
                    hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(() -> closeAppBlocked());
                }
            }
        });

    }

    /**
     * Handler for the close button; ends the host activity.
     */
    private void finishActivity(DialogInterface dialog, int i) {
        getActivity().finish();
    }

    /**
     * Runs on any dismissal, so however the blocked dialog closes, the activity ends.
     */
    private void finishActivityOnDismiss(DialogInterface dialog) {
        getActivity().finish();
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap. Each button dismisses it, and the
     * dismiss listener then finishes the activity, so even the call button opens the dialer and
     * closes this screen.
     */
    public void closeAppBlocked() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        // The dial action reads the company JSON that was fetched asynchronously after an
        // unblocked login. Nothing fetches it on this blocked path, so it holds whatever an
        // earlier session stored, or "", and then the button only closes the dialog.
        builder.setNegativeButton(getString("call"), ((dialog, which) -> {
            Company company = Utils.fromJson(Application.getPrefString(R.string.shared_pref_company, ""), Company.class);
            if (company == null) return;
            // For example, a stored number 0201234567 gives "tel:0201234567", which opens the
            // dialer prefilled but does not place the call.
            String uri = "tel:" + company.getPhoneNumber();
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.getSharedInstance().startActivity(intent);
        }));
        builder.setPositiveButton(getString("close"), ((dialog, which) -> finishActivity(dialog, which)));
        builder.setMessage(getString("blocked_user_message"));
        builder.setCancelable(false);

        builder.setOnDismissListener(dialog -> finishActivityOnDismiss(dialog));
        builder.show();
    }

    private void openForgotPassword(View v) {
        Bundle data = new Bundle();
        data.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
        data.putBoolean(getString(R.string.bundle_phone_verify_only), true);

        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_forgot_password_fragment, R.id.container, animlist, true, data));
    }

    /**
     * Runs on the main thread. The loader is hidden first, even when the fragment is detached. 401
     * or 404 offers registration, 403 opens phone validation with the email, and any other status
     * shows nothing. A null error shows a no-connection dialog only when the activity reports
     * being offline.
     */
    private void handleLoginError(APIError e) {
        hideLoader("loading");
        if (getActivity() == null) return;
        if (e != null) {
            Log.d(TAG, "onError: " + e.getName());
            // getStatusCode may be null, so it is checked before the boxed value is compared with
            // a number.
            if (e.getStatusCode() != null && (e.getStatusCode() == 401 || e.getStatusCode() == 404)) {
                new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_account"))
                        .setPositiveButton(getString("ok"), (dialog, which) -> openRegisterFragment(dialog, which))
                        .setNegativeButton(getString("button_cancel"), null).show();

            }else  if (e.getStatusCode() != null && e.getStatusCode() == 403){
                Bundle data = new Bundle();
                data.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, data));
            }
        } else {
            // The host is cast to BaseActivity to ask whether it is online; when it is online, the
            // failure is dropped without a message.
            if (getActivity() == null || ((BaseActivity) getActivity()).isOnline()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString("error_no_connection")).setNeutralButton(getString("ok"), null).show();
        }
    }

    /**
     * Unlike the other routes, this swaps the register screen in directly rather than through an
     * EventBus event, and it does not add the transaction to the back stack.
     */
    private void openRegisterFragment(DialogInterface dialog, int which) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        // The four animations are enter, exit, and the pair used when the back stack is popped.
        trans.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack);

        trans.replace(R.id.container, RegisterUserFragment.getInstance());
        trans.commit();

    }

    /**
     * These lifecycle overrides only delegate to BaseFragment.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
