/*
 * Shows and edits the signed-in user's profile (names, email, phone, password and home address)
 * and sends the backend a patch holding only the fields that differ from the loaded user, plus a
 * phone-verified flag. Text watchers and formatNumber keep validity flags current as fields
 * change, and onSaveClick reads those flags before building the patch. The address field swaps the
 * form for a child MapFragment; while the map is open the save button only confirms the picked
 * address, and the next save first posts or patches that address so its id can go onto the user
 * patch. Network callbacks hop back to the main thread through BackgroundExecutor before they
 * touch views. After an update succeeds, the returned user is cached in snappyDB, and a dialog
 * leads on to phone verification when the phone is no longer verified.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.snappydb.SnappydbException;
import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle order matters here: onCreate builds the adapters and picks mCountry, onCreateView
 * binds views and attaches the watchers, and onActivityCreated fills the fields from the current
 * user, so those setText calls already run the watchers and set the validity flags.
 */
public class ProfileFragment extends BaseFragment {

    private static final String TAG = "ProfileFragment";
    private ViewGroup mRootView;
    private ViewGroup mMapContainer;
    private ViewGroup mNAWContainer;
    private MapFragment mMapFragment;
    /**
     * True from openMap until closeMap; it decides whether save and back act on the map or on the
     * form.
     */
    private boolean mapOpen;

    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mPhoneNumber;
    private AppCompatEditText mEmail;
    private AppCompatEditText mPassword;
    private AppCompatEditText mPasswordCheck;
    private CustomAutoComplete mAddressText;
    private Button mSave;
    /**
     * The user as loaded in onActivityCreated; onSaveClick compares each field against it to
     * decide what goes into the patch.
     */
    private User mCurrentUser;
    private AutoCompleteAdapter mAdapter;
    private LatLngBounds mBounds;
    /**
     * Trimmed text of the two password fields, null until that field's watcher first fires.
     */
    private String mNewPassword, mNewPasswordCheck;
    /**
     * mAddress is the address stored on the backend, loaded at start or returned by a save;
     * mSearchAddress is a candidate from the map or search that is not yet stored.
     */
    private Address mAddress, mSearchAddress;
    /**
     * These flags are set by the text watchers on every change, and the phone flag by formatNumber
     * too, with the same region check.
     */
    private boolean mValidEmail, mValidFirstName, mValidLastName, mValidPhoneNumber, mValidPassword;
    /**
     * Set only when the map closes with a picked address. It tells onSaveClick to store
     * mSearchAddress before patching the user, and is cleared once the address is stored.
     */
    private boolean mSaveAddress;
    private FlagAdapter mFlagAdapter;
    /**
     * Region code used to parse phone numbers: the upper-cased SIM country, the default country as
     * a fallback, or the flag the user picks.
     */
    private String mCountry;
    private ImageView mFlag;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a fresh instance with no arguments; all state is set up in the lifecycle methods.
     */
    public static ProfileFragment getInstance() {
        return new ProfileFragment();
    }

    //----------------------------------map functions-----------------------------------------------
    private void openMap() {

        // mapOpen is set first because onSaveClick and backPressed branch on it, and the save
        // button is relabelled since a press now confirms the address instead of saving.
        mapOpen = true;
        mSave.setText(getString("button_select_home_address"));
        mNAWContainer.setVisibility(View.GONE);
        mMapContainer.setVisibility(View.VISIBLE);
        // A new MapFragment is built on each opening and replaces whatever sits in map_container.
        mMapFragment = new MapFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map_container, mMapFragment, "mapFragment");
        fragmentTransaction.commit();
    }

    private void closeMap() {

        // Callers reach this only while mapOpen is true, so mMapFragment is the fragment openMap
        // added; dropping the reference means the next openMap starts a fresh map.
        mapOpen = false;
        mSave.setText(getString("button_save"));
        mMapContainer.setVisibility(View.GONE);
        mNAWContainer.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.remove(mMapFragment);
        fragmentTransaction.commit();
        mMapFragment = null;
    }

    //---------------------------------------------

    private void onAddressClick(final View view) {
        Log.d(TAG, "onClick: click");
        // The guard keeps repeated clicks or focus changes from stacking another map; clearing
        // focus lets a later tap gain focus again and come back here through the focus listener.
        if (!mapOpen) {
            mAddressText.clearFocus();
            openMap();
        }
    }

    /**
     * On the keyboard's Done action, the typed text goes out as a MapCameraEvent so the map can
     * move there; returning false leaves the action's default handling in place.
     */
    private boolean onAddressEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            EventBus.getDefault().post(new MapCameraEvent(mAddressText.getText().toString().trim()));
            mAddressText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
        }
        return false;
    }

    private void onAddressItemSelected(final AdapterView<?> adapter, final View view, final int position, final long id) {
        // position indexes mAdapter, the adapter attached to mAddressText, so the item is a
        // prediction. Only ID, ADDRESS and LAT_LNG are requested, which are the fields
        // onPlaceFetched reads.
        final AutocompletePrediction item = (AutocompletePrediction) mAdapter.getItem(position);
        final String placeID = item.getPlaceId();
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG);
        final FetchPlaceRequest request = FetchPlaceRequest.builder(placeID, placeFields).build();

        // The fetch runs asynchronously; only ApiException failures are logged, and other failures
        // produce no output.
        Application.getSharedInstance().getPlacesClient()
                .fetchPlace(request).addOnSuccessListener(this::onPlaceFetched)
                .addOnFailureListener(exception -> {
                    if (exception instanceof ApiException) {
                        Log.e(TAG, "Place not found: " + exception.getMessage());
                    }
                });
        // The keyboard is hidden and focus cleared at once, without waiting for the place fetch.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
        mAddressText.clearFocus();
    }

    private void onPlaceFetched(FetchPlaceResponse response) {
        final Place place = response.getPlace();
        // Moves the map camera to the place and keeps it as mSearchAddress; it becomes the stored
        // address only after a save closes the map and a later save sends it.
        EventBus.getDefault().post(new MapCameraEvent(place.getLatLng()));
        mSearchAddress = new Address(place.getLatLng().latitude, place.getLatLng().longitude, place.getId(), place.getAddress().toString());
    }

    /**
     * Parses against mCountry and checks the number is valid for that region. Example: region "NL"
     * and "06 12345678" give "+31612345678" in E.164, black text, flag true. A number valid
     * elsewhere comes back unchanged, in red, with a message. Unparseable text returns null, and
     * since callers pass the result to setText, the field is emptied. The setText then fires the
     * phone watcher, which repeats the same region check.
     */
    private String formatNumber(final String pNumber) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            final Phonenumber.PhoneNumber numberProto = phoneUtil.parse(pNumber, mCountry);
            boolean isValid = phoneUtil.isValidNumberForRegion(numberProto, mCountry);
            if (isValid) {
                mValidPhoneNumber = true;

                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
            else {
                mValidPhoneNumber = false;
                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));

                showMessage(getString("error_invalid_phonenumber_region"));
                return pNumber;
            }
        } catch (NumberParseException e) {
            mValidPhoneNumber = false;
            return null;
        }

    }

    private void onSaveClick(final View pView) {
        // With the map open, the press only confirms the choice and never patches the user;
        // mSaveAddress is set only if a place was picked, so closing without one leaves the stored
        // address alone.
        if (mapOpen) {
            if (mSearchAddress != null) {
                mSaveAddress = true;
            }
            closeMap();
        }
        else {
            // All four field flags must hold; the password is optional and checked on its own
            // further down.
            if (mValidEmail && mValidFirstName && mValidLastName && mValidPhoneNumber) {
                final User user = new User();
                // Starts as verified and drops to false only when the phone text differs; the
                // dialog after the update reads the returned user's flag to decide on
                // verification.
                user.setPhoneVerified(true);

                // Each field is compared trimmed with the loaded value. Example: loaded "Ann" and
                // field " Ann " compare equal, so the first name is left out of the patch.
                if (!mFirstName.getText().toString().trim().equals(mCurrentUser.getFirstName())) {
                    user.setFirstName(mFirstName.getText().toString().trim());
                }
                if (!mPhoneNumber.getText().toString().trim().equals(mCurrentUser.getPhoneNumber())) {
                    user.setPhoneNumber(mPhoneNumber.getText().toString().trim());
                    user.setPhoneVerified(false);
                }
                if (!mLastName.getText().toString().trim().equals(mCurrentUser.getLastName())) {
                    user.setLastName(mLastName.getText().toString().trim());
                }
                if (!mEmail.getText().toString().trim().equals(mCurrentUser.getEmail())) {
                    user.setEmail(mEmail.getText().toString().trim());
                }
                // The three password checks apply only to "password" accounts and run in order.
                // Mismatched fields stop the save, and equal but short fields stop it as too
                // short. Only then is the new password set. Example: "abc" twice fails at length 3
                // < 6, while "abc123" twice is valid and sent. Each return happens before any
                // request.
                if ("password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.equals(mNewPasswordCheck)) {
                    showMessage(getString("password_not_same"));
                    return;
                }
                if ("password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.isEmpty() && !mNewPasswordCheck.isEmpty() && !mValidPassword) {
                    showMessage(getString("password_too_short"));
                    return;
                }
                if ("password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.isEmpty() && mValidPassword) {
                    user.setPassword(mNewPassword);
                }

                // The address is saved first so its returned id can be put on the user patch. An
                // existing address with an id is patched in place; otherwise a new one is posted.
                // Both paths end in updateUser with the same User object.
                if (mSaveAddress) {
                    showLoader("loading");
                    if (mAddress != null && mAddress.getId() != null) {
                        Backend.getDefault().patch("addresses", mSearchAddress, mAddress.getId(), new Callback() {

                            private void handleAddressResponse(final String pAddress, final User pUser) {
                                // The response body becomes the new mAddress, so later saves patch
                                // it instead of posting again. Clearing mSaveAddress keeps the
                                // next save from resending it.
                                mAddress = Utils.fromJson(pAddress, Address.class);
                                mSaveAddress = false;
                                pUser.setAddressId(mAddress.getId());
                                updateUser(pUser);
                            }

                            @Override
                            public void onFailure(final Call pCall, final IOException pErrorPatchAddress) {
                                // On a network failure only the loader is hidden; mSaveAddress
                                // stays true, so the next save sends the address again.
                                hideLoader("loading");
                            }

                            @Override
                            public void onResponse(final Call pCall, final Response pResponse) throws IOException {
                                // The body is read on the HTTP callback thread, then handling
                                // moves to the main thread because it updates fields and opens
                                // dialogs.
                                final String msg = pResponse.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> handleAddressResponse(msg, user));
                            }
                        });
                    }
                    else {
                        // Same flow as the patch branch, but this creates the address because none
                        // with an id is stored yet.
                        Backend.getDefault().post("addresses", mSearchAddress, new Callback() {
                            private void handleAddressResponse(final String pAddress, final User pUser) {
                                mAddress = Utils.fromJson(pAddress, Address.class);
                                mSaveAddress = false;
                                pUser.setAddressId(mAddress.getId());
                                updateUser(pUser);
                            }

                            @Override
                            public void onFailure(final Call pCall, final IOException pErrorPatchAddress) {
                                hideLoader("loading");
                            }

                            @Override
                            public void onResponse(final Call pCall, final Response pResponse) throws IOException {
                                final String msg = pResponse.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> handleAddressResponse(msg, user));
                            }
                        });
                    }
                }
                else {
                    // No new address is pending, so the user patch goes out directly.
                    updateUser(user);
                }
            }
            else if (!mValidEmail) {
                showMessage(getString("error_invalid_email"));
            }
            else if (!mValidFirstName || !mValidLastName) {
                showMessage(getString("error_invalid_name"));
            }
            else if (!mValidPhoneNumber) {
                showMessage(getString("error_invalid_phonenumber"));
            }
            else {
                showMessage("something is invalid");
            }
        }
    }

    private void onPhoneFocusChange(View v, boolean hasFocus) {
        // Reformats on focus loss; the activity check matters because formatNumber reads colors
        // through getActivity and may show a message.
        if (!hasFocus && getActivity() != null && !getActivity().isFinishing()) {
            if (mPhoneNumber != null) {
                mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
            }
        }
    }

    private void onFlagSelected(DialogInterface dialog, int which) {
        // The flag image is the drawable named for the chosen country code. mCountry is set before
        // the number is reformatted, so an existing number is rechecked under the new region.
        Picasso.with(getActivity()).load(mFlagAdapter.getResId(mFlagAdapter.getItem(which), "drawable")).into(mFlag);
        mCountry = mFlagAdapter.getItem(which);
        Application.setPrefString(R.string.phone_country, mCountry);
        if (!mPhoneNumber.getText().toString().trim().isEmpty()) {
            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
        }
    }

    private void showFlagDialog(final View pView) {
        new AlertDialog.Builder(getActivity()).setAdapter(mFlagAdapter, (dialog, which) -> onFlagSelected(dialog, which)).show();
    }

    private void navigateToPhoneVerification(User pUser, DialogInterface dialog, int which) {
        // Navigates only when the returned user is unverified. The bundle carries the trimmed
        // phone text and a verify-only flag, and it is posted sticky so a subscriber that
        // registers later still receives it.
        if (!pUser.isPhoneVerified()) {
            final Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
            bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
            Application.setPrefString(R.string.phone_country, mCountry);
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
        }
    }

    private void updateUser(final User user) {

        // Patches the current user's record with the partial User built in onSaveClick.
        Backend.getDefault().patch("users", user, Backend.getDefault().getUserManager().getCurrentUserId(), new Callback() {

            // Does the same as navigateToPhoneVerification from inside the callback, using the
            // unverified flag of the user the server returned.
            private void navigateToPhoneVerificationAfterUpdate(User pUser, DialogInterface dialog, int which) {
                if (!pUser.isPhoneVerified()) {
                    final Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                    Application.setPrefString(R.string.phone_country, mCountry);
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                }
            }

            private void showUpdateResult(final String response, final User pUser) {

                // The server's copy of the user is cached in snappyDB under its id; a cache error
                // is only printed, and the result is still shown.
                final User updatedUser = Utils.fromJson(response, User.class);
                try {
                    Application.snappyDB.put(updatedUser.getId(), updatedUser);
                } catch (SnappydbException pE) {
                    pE.printStackTrace();
                }
                hideLoader("loading");
                // A user who left this screen meanwhile gets no dialog.
                if (getActivity() == null) return;
                // The message depends on whether the request carried a password; pUser is the sent
                // patch, not the response.
                if (pUser.getPassword() != null) {
                    new AlertDialog.Builder(getActivity()).setMessage(getString("profile_password_updated")).setPositiveButton(getString("ok"), (dialog, which) -> navigateToPhoneVerification(updatedUser, dialog, which)).setCancelable(false).show();
                }
                else {
                    new AlertDialog.Builder(getActivity()).setMessage(getString("profile_updated")).setPositiveButton(getString("ok"), (dialog, which) -> navigateToPhoneVerificationAfterUpdate(updatedUser, dialog, which)).setCancelable(false).show();
                }
            }

            @Override
            public void onFailure(final Call call, final IOException errorPatchUser) {
                // A failed update only hides the loader and shows no message.
                hideLoader("loading");
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final String msg = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> showUpdateResult(msg, user));
        }
        });
    }

    //------------------------------------Fragment-override-functions----------------------------------------------------------

    public void backPressed() {
        // Back with the map open discards the pick from the field, restoring the stored address
        // line or empty text; mSaveAddress is not set on this path.
        if (mapOpen) {
            closeMap();
            if (mAddress != null) {
                mAddressText.setText(mAddress.getAddressLine());
            }
            else {
                mAddressText.setText("");
            }
        }
        else {
            // With the form showing, back posts a CloseAppEvent instead of leaving just this
            // screen.
            EventBus.getDefault().post(new CloseAppEvent());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader stays up until the address request finishes, or is hidden at once when the
        // user has no address id.
        showLoader("loading");
        mCurrentUser = Backend.getDefault().getUserManager().getCurrentUser();
        mFirstName.setText(mCurrentUser.getFirstName());
        mLastName.setText(mCurrentUser.getLastName());
        mEmail.setText(mCurrentUser.getEmail());
        // formatNumber also sets mValidPhoneNumber; together with the watchers fired by the
        // setText calls above, the flags match the loaded values before any typing.
        mPhoneNumber.setText(formatNumber(mCurrentUser.getPhoneNumber()));
        // Password fields are hidden for other account types, matching the "password" checks in
        // onSaveClick.
        if (!"password".equals(mCurrentUser.getType())) {
            mPassword.setVisibility(View.GONE);
            mPasswordCheck.setVisibility(View.GONE);
        }

        if (mCurrentUser.getAddressId() != null) {
            final Callback callback = new Callback() {

                private void showAddressError(final APIError pError, final IOException pE) {
                    if (pError != null) {
                        showError(pError);
                    }
                    else {
                        showError(pE);
                    }
                }

                private void showAddress(final String pAddress) {
                    final Address userAddress = Utils.fromJson(pAddress, Address.class);
                    hideLoader("loading");
                    mAddress = userAddress;
                    mAddressText.setText(mAddress.getAddressLine());
                }

                @Override
                public void onFailure(final Call pCall, final IOException pErrorGetAddresses) {
                    hideLoader("loading");
                    // Tries to read the failure message as an APIError; showAddressError falls
                    // back to the raw exception when that gives null.
                    final APIError error = Utils.fromJson(pErrorGetAddresses.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> showAddressError(error, pErrorGetAddresses));
                }

                @Override
                public void onResponse(final Call pCall, final Response pResponse) throws IOException {
                    final String res = pResponse.body().string();
                    BackgroundExecutor.executeOnMainThread(() -> showAddress(res));
                }
            };
            // Fetches the stored address by the user's address id; showAddress puts its line in
            // the field and keeps it as mAddress.
            Backend.getDefault().get("addresses", mCurrentUser.getAddressId(), callback);
        }
        else {
            hideLoader("loading");
        }
        mMenuToolbar.setLogo(R.drawable.ic_action_menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adapters are built here, before onCreateView, which uses mFlagAdapter to show the
        // starting flag.
        mAdapter = new AutoCompleteAdapter(getActivity(), false);
        mFlagAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country code is upper-cased, for example "nl" to "NL", the form libphonenumber
        // uses for regions; an empty result falls back to the default country.
        mCountry = manager.getSimCountryIso().toUpperCase();
        if (Utils.isNull(mCountry))
            mCountry = getString(R.string.default_country);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

        mRootView = (ViewGroup) pInflater.inflate(R.layout.fragment_profile, pContainer, false);

        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
        mMenuToolbar.setTitle(getString("title_profile"));

        mNAWContainer = mRootView.findViewById(R.id.naw_container);
        mMapContainer = mRootView.findViewById(R.id.map_container);

        mFirstName = mRootView.findViewById(R.id.profile_first_name);
        mFirstName.setHint(getString("first_name_empty"));
        mLastName = mRootView.findViewById(R.id.profile_last_name);
        mLastName.setHint(getString("last_name_empty"));
        mPhoneNumber = mRootView.findViewById(R.id.profile_cellnumber);
        mPhoneNumber.setHint(getString("phone_numeber_empty"));
        mEmail = mRootView.findViewById(R.id.profile_email);
        mEmail.setHint(getString("email_empty"));
        mPassword = mRootView.findViewById(R.id.profile_password);
        mPassword.setHint(getString("new_password_hint"));
        mPasswordCheck = mRootView.findViewById(R.id.profile_password_check);
        mPasswordCheck.setHint(getString("password_check"));

        final TextView hTV = mRootView.findViewById(R.id.home_address);
        hTV.setText(getString("profile_home"));

        mAddressText = mRootView.findViewById(R.id.profile_home_adres);
        mAddressText.setHint(getString("address_empty"));
        // Gaining focus acts as a click, so tapping or moving into the address field opens the map
        // through onAddressClick.
        mAddressText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.callOnClick();
            }
        });
        mAddressText.setAdapter(mAdapter);
        mAddressText.setOnClickListener(this::onAddressClick);
        mAddressText.setOnEditorActionListener((view, keyCode, event) -> onAddressEditorAction(view, keyCode, event));
        mAddressText.setOnItemClickListener((item, view, position, id) -> onAddressItemSelected(item, view, position, id));

        mSave = mRootView.findViewById(R.id.profile_save);
        mSave.setText(getString("button_save"));
        mSave.setOnClickListener(this::onSaveClick);

        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Valid from two characters after trimming; " A " is one character and so invalid.
                mValidFirstName = editable.toString().trim().length() >= 2;
            }
        });

        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same two-character rule as the first name.
                mValidLastName = editable.toString().trim().length() >= 2;
            }
        });

        // The formatting watcher's callbacks are overridden with empty bodies, so it does no
        // formatting here. The only effect left is the validity check, the region check that
        // formatNumber makes, so the text formatNumber sets keeps its verdict.
        mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    mValidPhoneNumber = phoneUtil.isValidNumberForRegion(phoneUtil.parse(editable.toString().trim(), mCountry), mCountry);
                } catch (NumberParseException e) {
                    mValidPhoneNumber = false;
                }
            }

        });
        // Reformats the number when the field loses focus.
        mPhoneNumber.setOnFocusChangeListener((v, hasFocus) -> onPhoneFocusChange(v, hasFocus));

        mFlag = mRootView.findViewById(R.id.phone_flag);
        // Shows the flag for mCountry when it is set, otherwise for the saved country preference
        // with the default as fallback.
        if (!Utils.isNull(mCountry)) {
            Picasso.with(getActivity()).load(mFlagAdapter.getResId(mCountry, "drawable")).into(mFlag);
        }
        else {
            Picasso.with(getActivity()).load(mFlagAdapter.getResId(Application.getPrefString(R.string.phone_country, getString(R.string.default_country)), "drawable")).into(mFlag);
        }

        // Tapping the flag opens the country list; a choice changes mCountry and rechecks the
        // number.
        mFlag.setOnClickListener(this::showFlagDialog);

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed text is matched against Android's built-in email pattern.
                mValidEmail = Patterns.EMAIL_ADDRESS.matcher(editable.toString().trim()).matches();
            }
        });

        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        // Resets the typeface so the masked field keeps the default font.
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The new password is stored even while invalid, so onSaveClick can tell an empty
                // field from a too-short one.
                mNewPassword = editable.toString().trim();
                // Both password watchers compare against the other field's last value, so typing
                // in either field can make the pair valid or invalid again; onSaveClick checks
                // equality again.
                mValidPassword = editable.toString().trim().length() >= 6 && editable.toString().trim().equals(mNewPasswordCheck);
            }
        });

        mPasswordCheck.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordCheck.setTypeface(Typeface.DEFAULT);
        mPasswordCheck.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mNewPasswordCheck = editable.toString().trim();
                // Mirrors the first password watcher. Example: "secret1" in both fields is seven
                // characters and equal, so the pair is valid.
                mValidPassword = editable.toString().trim().length() >= 6 && editable.toString().trim().equals(mNewPassword);
            }

        });

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped along with mAddress; onActivityCreated loads the address
        // again when the view is rebuilt.
        mRootView = null;
        mMapContainer = null;
        mNAWContainer = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mAddress = null;
    }

    @Subscribe
    public void onEvent(SearchClearFocusEvent pEvent) {
        // Drops focus from the address field and hides the keyboard when another screen part asks
        // for it.
        mAddressText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEventMainThread(OrderAddressEvent pEvent) {
        if (pEvent.mAddress != null) {
            mSearchAddress = new Address(pEvent.mAddress.getLatitude(), pEvent.mAddress.getLongitude(), pEvent.mAddress.getLocality(), pEvent.mAddress.getPostalCode(), pEvent.mAddress.getAddressLine(0), pEvent.mAddress.getCountryCode());
            mAddressText.setText(mSearchAddress.getAddressLine());
        }
    }

    //------------------------------------Event-registration----------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        // Events are received only between resume and pause; the isRegistered checks stop a double
        // registration, which EventBus rejects with an exception.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again each time the fragment resumes, pairing with the unregister in onPause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
