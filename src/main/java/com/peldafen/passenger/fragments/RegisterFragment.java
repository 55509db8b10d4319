/*
 * Runs the passenger sign-up screen, which offers Facebook, Google or email registration and logs
 * out any user already stored when it opens. onCreate registers the Facebook callback and loads
 * the stored user, onCreateView wires the email field and buttons, and onActivityCreated removes
 * that user's token, cached record and id preference. Both social flows come back through
 * onActivityResult: Google results go to handleSignInResult and every other result goes to the
 * Facebook CallbackManager, and each then calls the backend login with the provider id and token.
 * A successful backend login stores the user and access token, fetches the company in the
 * background and shows a dialog that leads to the main activity or to phone validation. A failed
 * one navigates to the validation fragment prefilled from the provider profile, while a valid
 * email opens RegisterUserFragment instead.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.gson.JsonObject;
import com.snappydb.SnappydbException;
import com.stripe.android.CustomerSession;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.taxibrouwerestec.R;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class RegisterFragment extends BaseFragment
{
    private MenuToolbar mMenuToolbar;
    private ViewGroup mRootView;
    private AppCompatEditText mEmail;
    private ViewGroup mFBButton;
    private Button mEmailButton;
    /**
     * Result of the last check in afterTextChanged; onEmailKey reads it to decide whether the
     * continue button reappears when the social buttons are restored.
     */
    private boolean mValidEmail;
    /**
     * Set to the default_country string in onCreate and written to the phone_country preference
     * when the user confirms the account-exists dialog.
     */
    private String mCountry;
    /**
     * Loaded in onCreate from the id in the current-user preference; onActivityCreated deletes
     * that user's stored data and sets this back to null.
     */
    private User currentUser;
    private ViewGroup mGoogleButton;
    private ViewGroup mSocialContainer;
    private String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Root view click listener: clearing focus from the email field fires onEmailFocusChanged with
     * false, which restores the social buttons. The keyboard is then hidden with the window token
     * of whichever view currently holds focus in the activity.
     */
    private void hideKeyboard(View view) {

        mEmail.clearFocus();
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Focus listener of the email field. Gaining focus hides the social container and the
     * register_text label, and losing focus shows both again and clears the field's selected
     * state. The mRootView check stops the handler from running after onDestroyView has nulled the
     * views.
     */
    private void onEmailFocusChanged(View view, boolean focus)
    {
        if ((getActivity() != null) && (!getActivity().isFinishing()))
        {
            if (mRootView == null)
            {
                return;
            }

            if (focus && (mSocialContainer.getVisibility() != View.GONE))
            {
                mSocialContainer.setVisibility(View.GONE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
            } else if (!focus) {
                mSocialContainer.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
                mEmail.setSelected(false);
            }
        }
    }


    /**
     * Factory with no arguments; the screen reads nothing from its arguments.
     */
    public static RegisterFragment getInstance()
    {
        return new RegisterFragment();
    }


    /**
     * Created in onCreate and given every non-Google activity result, which is how a Facebook
     * login result reaches the callback registered there.
     */
    private CallbackManager mCallbackManager;
    /**
     * Rebuilt on each Google button press by signInWithGoogle.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Handle the result of the google login
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // Only a successful Google result does anything; a failed or cancelled one is logged and
        // then ignored.
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            showLoader("loading");
            // The backend login receives the Google account id and the ID token requested in
            // signInWithGoogle. onResponse treats the account as existing, and onFailure starts
            // registration through the validation fragment.
            Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount().getIdToken(), new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    hideLoader("loading");
                    // A user who left this screen meanwhile is not taken anywhere.
                    if (getActivity() == null) return;
                    // The display name is split on single spaces, and its first word becomes the
                    // first name. The last name is set only when there are at least two words. For
                    // "A B C" the loop writes names[1] and then names[2] to the same key, so the
                    // stored last name is "C"; "A B" gives "B", and a single word leaves it unset.
                    String[] names = result.getSignInAccount().getDisplayName().split(" ");
                    Bundle params = new Bundle();
                    params.putString(getString(com.peldafen.passenger.R.string.bundle_first_name), names[0]);
                    if (names.length > 2) {
                        for (int i = 2; i <= names.length; i++) {
                            params.putString(getString(com.peldafen.passenger.R.string.bundle_last_name), names[i - 1]);
                        }

                    } else if (names.length == 2) {
                        params.putString(getString(com.peldafen.passenger.R.string.bundle_last_name), names[1]);

                    }
                    // The email, the Google id and token, and the google_login flag also go into
                    // the bundle. postSticky keeps the navigation event so that a subscriber
                    // registered later still receives it.
                    params.putString(getString(com.peldafen.passenger.R.string.bundle_email), result.getSignInAccount().getEmail());
                    params.putString(getString(com.peldafen.passenger.R.string.bundle_google_id), result.getSignInAccount().getId());
                    params.putString(getString(com.peldafen.passenger.R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                    params.putBoolean(getString(com.peldafen.passenger.R.string.bundle_google_login), true);

                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, com.peldafen.passenger.R.string.nav_validate_fragment, com.peldafen.passenger.R.id.container, animlist, true, params));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is parsed as a JSON object: its user member becomes a User, and its
                    // id member is kept below as the access token.
                    JsonObject responseJson = Utils.fromJson(response.body().string(), JsonObject.class);
                    User user = Utils.fromJson(responseJson.get("user").toString(), User.class);

                    try {
                        // The user is cached in SnappyDB under its id, and that id becomes the
                        // current-user preference, the same pair onCreate reads back. A database
                        // error is only printed, and the token is still saved afterwards.
                        Application.snappyDB.put(user.getId(), user);
                        Application.setPrefString(com.peldafen.passenger.R.string.shared_pref_current_user_id, user.getId());


                    } catch (SnappydbException e) {
                        e.printStackTrace();
                    }
                    Application.setPrefString(com.peldafen.passenger.R.string.property_access_token, responseJson.get("id").getAsString());
                    hideLoader("loading");
                    Log.e(TAG, "onSuccess: backend login ");

                    // Requests the user's company in the background and stores the raw response
                    // body in the shared_pref_company preference; a failure leaves that preference
                    // unchanged.
                    Backend.getDefault().get("users", user.getId(), "company", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Application.setPrefString(com.peldafen.passenger.R.string.shared_pref_company, response.body().string());

                        }
                    });

                    // OkHttp callbacks run off the main thread, so the dialog must be posted to
                    // the main thread before it touches the activity, which is gone if the user
                    // left meanwhile.
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if (getActivity() == null) return;
                        // Reached only after the backend accepted the provider login, so the
                        // dialog reports an existing account, and its OK button picks the next
                        // screen.
                        new AlertDialog.Builder(getActivity()).setTitle(getString("dialog_account_exists_already_title"))
                                .setMessage(getString("dialog_account_exists_already"))
                                .setNeutralButton("ok", (dialog, which) -> {
                                    // A verified phone goes straight to the main activity.
                                    // Otherwise the phone validation fragment opens with the
                                    // stored number and phone_verify_only set. In both cases
                                    // mCountry is saved as the phone country afterwards.
                                    if (user.isPhoneVerified()) {
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, com.peldafen.passenger.R.string.nav_main_activity, getActivity().getApplicationContext()));
                                    } else {
                                        Bundle params = new Bundle();
                                        params.putString(getString(com.peldafen.passenger.R.string.bundle_phone_number), user.getPhoneNumber());
                                        params.putBoolean(getString(com.peldafen.passenger.R.string.bundle_phone_verify_only), true);
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, com.peldafen.passenger.R.string.nav_validate_phone_fragment, com.peldafen.passenger.R.id.container, animlist, true, params));
                                    }
                                    Application.setPrefString(com.peldafen.passenger.R.string.phone_country, mCountry);

                                })
                                .show();

                    });
                }
            });
        }
    }

    /**
     * Editor action handler of the email field. Done clears focus, which restores the social
     * buttons, and hides the keyboard. It returns true for every action, so no editor action
     * reaches default handling.
     */
    private boolean onEmailEditorAction(TextView textView, int i, KeyEvent keyEvent)
    {

            if (i == EditorInfo.IME_ACTION_DONE)
            {
                mEmail.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

            }
            return true;

    }

    /**
     * Gives the back key two stages on the email field and acts only on ACTION_UP, so the matching
     * key-down is not consumed. For example, focusing the field hides the social container. The
     * first back press shows the container again, and the second, with the container now visible,
     * pops the fragment back stack.
     */
    private boolean onEmailKey(View view, int i, KeyEvent keyEvent)
    {
        Log.e(TAG, "onKey: " + keyEvent);
        if (KeyEvent.KEYCODE_BACK == i && mSocialContainer.getVisibility() != View.VISIBLE && keyEvent.getAction() == KeyEvent.ACTION_UP) {

            mEmail.clearFocus();
            mSocialContainer.setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
            // The continue button is restored from mValidEmail as the text watcher last set it.
            if (!mValidEmail) {
                mEmailButton.setVisibility(View.GONE);
            } else {
                mEmailButton.setVisibility(View.VISIBLE);
            }

            return true;
        } else if (KeyEvent.KEYCODE_BACK == i && mSocialContainer.getVisibility() == View.VISIBLE && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Starts the Facebook login with public_profile and email read permissions and passes this
     * fragment. The result therefore returns to this fragment's onActivityResult, then to
     * mCallbackManager and the callback registered in onCreate.
     */
    private void loginWithFacebook(View view) {

        List<String> permissionList = new ArrayList<>();
        permissionList.add("public_profile");
        permissionList.add("email");
        LoginManager.getInstance().logInWithReadPermissions(this, permissionList);
    }

    /**
     * Requests the profile scope, the email and an ID token for the client id held in the
     * google_login_token string; handleSignInResult sends that ID token to the backend.
     */
    private void signInWithGoogle(View view) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestEmail()
                .requestIdToken(getString(com.peldafen.passenger.R.string.google_login_token))
                .build();
        // The client is built on each press and kept in the field; its intent is launched with
        // request code RC_SIGN_IN.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, LoginFragment.RC_SIGN_IN);

    }

    /**
     * Opens the email registration form with the trimmed email in its arguments. The transaction
     * replaces this fragment in the container and is added to the back stack, so back returns
     * here. animlist must hold at least four animation ids, read as enter, exit, pop-enter and
     * pop-exit.
     */
    private void openEmailRegistration(View view) {

        Fragment fragment = RegisterUserFragment.getInstance();
        Bundle args = new Bundle();
        args.putString(getString(com.peldafen.passenger.R.string.bundle_email), mEmail.getText().toString().trim());
        fragment.setArguments(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
        transaction.replace(com.peldafen.passenger.R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }


    /**
     * Runs after onCreate has loaded any stored user. It gives the toolbar the register title and
     * back mode, then signs that user out locally. It removes the access token, ends the Stripe
     * customer session when Utils.isNull reports the stripe_test_key string as set, and deletes
     * the cached user and the current-user preference.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && !getActivity().isFinishing()) {


            mMenuToolbar.setTitle(getString("title_register"));
            mMenuToolbar.setLogo(com.peldafen.passenger.R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);


            if (currentUser != null) {


                Application.removePref(com.peldafen.passenger.R.string.property_access_token);
                //we need to just remove the currentcustomersession
                if (!Utils.isNull(Application.getSharedInstance().getString(com.peldafen.passenger.R.string.stripe_test_key)) || !Utils.isNull(Application.getSharedInstance().getString(com.peldafen.passenger.R.string.stripe_test_key))) {
                    CustomerSession.endCustomerSession();
                }
                try {
                    // A failed delete is only printed, and the preference and field below are
                    // still cleared.
                    Application.snappyDB.del(currentUser.getId());
                } catch (SnappydbException e) {
                    e.printStackTrace();
                }
                Application.removePref(com.peldafen.passenger.R.string.shared_pref_current_user_id);
                currentUser = null;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RC_SIGN_IN must match the request code passed to startActivityForResult in
        // signInWithGoogle. Every other result is routed to the Facebook callback manager.
        if (requestCode == LoginFragment.RC_SIGN_IN) {
            // The intent is converted into a GoogleSignInResult whatever the resultCode is;
            // handleSignInResult checks isSuccess itself.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);

        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Prepares both social logins before any button is pressed. mCountry gets the default country,
     * the Facebook SDK is initialized, and a CallbackManager is registered with the LoginManager.
     * The id in the current-user preference is then looked up in SnappyDB. A Facebook result can
     * be handled only after this registration has run.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCountry = getString(com.peldafen.passenger.R.string.default_country);
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.e(TAG, "onSuccess: login success " + loginResult);
                showLoader("loading");
                // After the Facebook login, the Graph "me" request fetches the profile, whose id,
                // name and email feed either the backend login or the registration bundle.
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {

                    Log.e(TAG, "onCompleted: request complete " + response);
                    if (response.getError() == null) {

                        String id = object.optString("id");
                        // The backend login receives the profile's Facebook id and the access
                        // token string.
                        Backend.getDefault().getUserManager().loginFacebook(id, loginResult.getAccessToken().getToken(), new Callback() {

                            @Override
                            public void onFailure(final Call call, IOException e) {

                                hideLoader("loading");
                                Log.e(TAG, "onError: backend error");
                                if (getActivity() == null) return;
                                // Same name split as the Google path: the first word is the first
                                // name, and with three or more words the loop leaves the last word
                                // as the last name, so "A B C" gives "C".
                                String[] names = object.optString("name").split(" ");
                                Bundle params = new Bundle();
                                if (names.length > 0) {
                                    params.putString(getString(com.peldafen.passenger.R.string.bundle_first_name), names[0]);
                                }

                                if (names.length > 2) {
                                    for (int i = 2; i <= names.length; i++) {
                                        params.putString(getString(com.peldafen.passenger.R.string.bundle_last_name), names[i - 1]);
                                    }

                                } else if (names.length > 1) {
                                    params.putString(getString(com.peldafen.passenger.R.string.bundle_last_name), names[1]);

                                }
                                // Profile fields are read with optString, which returns an empty
                                // string rather than null when a field is absent.
                                params.putString(getString(com.peldafen.passenger.R.string.bundle_email), object.optString("email"));
                                params.putString(getString(com.peldafen.passenger.R.string.bundle_facebook_id), object.optString("id"));
                                params.putString(getString(com.peldafen.passenger.R.string.bundle_facebook_token), loginResult.getAccessToken().getToken());
                                params.putBoolean(getString(com.peldafen.passenger.R.string.bundle_facebook_login), true);
                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, com.peldafen.passenger.R.string.nav_validate_fragment, com.peldafen.passenger.R.id.container, animlist, true, params));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Same handling as the Google success path: the user is cached,
                                // the id and token are saved, the company is fetched, and the
                                // account-exists dialog is shown on the main thread.
                                JsonObject responseJson = Utils.fromJson(response.body().string(), JsonObject.class);
                                User user = Utils.fromJson(responseJson.get("user").toString(), User.class);

                                try {
                                    Application.snappyDB.put(user.getId(), user);
                                    Application.setPrefString(com.peldafen.passenger.R.string.shared_pref_current_user_id, user.getId());


                                } catch (SnappydbException e) {
                                    e.printStackTrace();
                                }
                                Application.setPrefString(com.peldafen.passenger.R.string.property_access_token, responseJson.get("id").getAsString());
                                hideLoader("loading");
                                Log.e(TAG, "onSuccess: backend login ");

                                Backend.getDefault().get("users", user.getId(), "company", new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        Application.setPrefString(com.peldafen.passenger.R.string.shared_pref_company, response.body().string());

                                    }
                                });

                                BackgroundExecutor.executeOnMainThread(() -> {
                                    // As in the Google path, the dialog is skipped when the
                                    // fragment is no longer attached to an activity.
                                    if (getActivity() == null) return;
                                    new AlertDialog.Builder(getActivity()).setTitle(getString("dialog_account_exists_already_title"))
                                            .setMessage(getString("dialog_account_exists_already"))
                                            .setNeutralButton("ok", (dialog, which) -> {
                                                if (user.isPhoneVerified()) {
                                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, com.peldafen.passenger.R.string.nav_main_activity, getActivity().getApplicationContext()));
                                                } else {
                                                    Bundle params = new Bundle();
                                                    params.putString(getString(com.peldafen.passenger.R.string.bundle_phone_number), user.getPhoneNumber());
                                                    params.putBoolean(getString(com.peldafen.passenger.R.string.bundle_phone_verify_only), true);
                                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, com.peldafen.passenger.R.string.nav_validate_phone_fragment, com.peldafen.passenger.R.id.container, animlist, true, params));
                                                }
                                                Application.setPrefString(com.peldafen.passenger.R.string.phone_country, mCountry);

                                            })
                                            .show();

                                });
                            }
                        });
                    } else {
                        // A Graph request error hides the loader and shows the Facebook error
                        // message. The dialog is posted to the main thread and skipped when the
                        // activity is gone or finishing.
                        hideLoader("loading");
                        Log.e(TAG, "onCompleted: error" + response.getError());
                        BackgroundExecutor.executeOnMainThread(() -> {

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                new AlertDialog.Builder(getActivity()).setMessage(response.getError().getErrorMessage())
                                        .setNeutralButton(getString("ok"), null)
                                        .show();


                            }

                        });

                    }
                });

                // executeAsync returns at once, and the loader stays up until one of the branches
                // above hides it.
                graphRequest.executeAsync();

            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login only hides the loader and shows no message.
                hideLoader("loading");

            }

            @Override
            public void onError(FacebookException error) {
                // An SDK error shows its localized message on the main thread, with the same
                // activity check as the Graph error.
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() -> {

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        new AlertDialog.Builder(getActivity()).setMessage(error.getLocalizedMessage())
                                .setNeutralButton(getString("ok"), null)
                                .show();

                    }

                });


            }
        });

        try {
            // The id preference defaults to null when no user was saved. A record that is found
            // becomes currentUser, which onActivityCreated then removes. The record is read twice,
            // once for the check and once for the assignment.
            if (Application.snappyDB.get(Application.getPrefString(com.peldafen.passenger.R.string.shared_pref_current_user_id, null), User.class) != null) {
                currentUser = Application.snappyDB.get(Application.getPrefString(com.peldafen.passenger.R.string.shared_pref_current_user_id, null), User.class);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout holds name, phone, password and terms sections that this screen hides,
        // leaving the email field, its label and the social buttons.
        mRootView = (ViewGroup) inflater.inflate(com.peldafen.passenger.R.layout.fragment_register, container, false);
        mMenuToolbar = mRootView.findViewById(R.id.menu_toolbar);
        mSocialContainer = mRootView.findViewById(R.id.social_container);
        mRootView.findViewById(com.peldafen.passenger.R.id.name_container).setVisibility(View.GONE);
        mRootView.findViewById(com.peldafen.passenger.R.id.phone_container).setVisibility(View.GONE);
        mRootView.findViewById(R.id.register_password).setVisibility(View.GONE);

        // A tap anywhere on the background hides the keyboard and, through the focus listener,
        // brings the social buttons back.
        mRootView.setOnClickListener(view -> hideKeyboard(view));

        ((TextView) mRootView.findViewById(R.id.register_google_text)).setText(getString("register_google"));
        ((TextView) mRootView.findViewById(R.id.register_facebook_text)).setText(getString("register_facebook"));
        ((TextView) mRootView.findViewById(R.id.register_text)).setText(getString("register_email"));
        mRootView.findViewById(R.id.terms_container).setVisibility(View.GONE);

        // The email field has four listeners: focus toggles the social buttons, the text watcher
        // validates, editor actions handle Done, and keys handle back.
        mEmail = mRootView.findViewById(R.id.register_email);
        mEmail.setHint(getString("email_empty"));
        mEmail.setOnFocusChangeListener((view, b) -> onEmailFocusChanged(view, b));
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                //DO NOTHING
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                //DO NOTHING
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!Patterns.EMAIL_ADDRESS.matcher(editable.toString().trim()).matches()) {
                    mValidEmail = false;
                    mEmailButton.setVisibility(View.GONE);


                } else {
                    mValidEmail = true;
                    mEmailButton.setVisibility(View.VISIBLE);

                }
            }
        });
        mEmail.setOnEditorActionListener((textView, i, keyEvent) -> onEmailEditorAction(textView, i, keyEvent));
        mEmail.setOnKeyListener((view, i, keyEvent) -> onEmailKey(view, i, keyEvent));

        mFBButton = mRootView.findViewById(com.peldafen.passenger.R.id.register_facebook);
        mFBButton.setOnClickListener(view -> loginWithFacebook(view));

        mGoogleButton = mRootView.findViewById(com.peldafen.passenger.R.id.register_google);
        mGoogleButton.setOnClickListener(view -> signInWithGoogle(view));

        mEmailButton = mRootView.findViewById(R.id.register_continue);
        mEmailButton.setText(getString("button_continue"));
        // Starts hidden and appears only after the text watcher sees a valid email.
        mEmailButton.setVisibility(View.GONE);
        mEmailButton.setOnClickListener(view -> openEmailRegistration(view));

        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // Clears the view references; the mRootView null check in onEmailFocusChanged depends on
        // this.
        super.onDestroyView();

        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mFBButton = null;
        mEmailButton = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


}
