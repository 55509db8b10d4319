/*
 * Collects and checks the remaining profile fields (first and last name, email, phone number,
 * accepted terms) for a user coming from a Google or Facebook sign-in, or for a user already
 * stored on the device, and then submits them. onCreate loads the stored current user and picks a
 * starting country from the SIM. onCreateView binds the views and attaches listeners that keep
 * four validity flags current. onActivityCreated prefills the form from the arguments or from the
 * stored user. On continue, validateAndRegister normalizes the phone number with libphonenumber,
 * checks the flags and the terms, and then either patches the stored user or registers a new user
 * and logs in with the provider. Both paths save the user and the country, and then post a sticky
 * navigation event to the phone validation screen.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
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
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ValidateFBFragment extends BaseFragment {
  private String TAG = "validateFB";

  private ViewGroup          mRootView;
  private ViewGroup          mFacebook;
  private ViewGroup          mGoogle;
  private ViewGroup          mTermsContainer;
  private Button             mButton;
  private CheckBox           mTermsCheckbox;
  private MenuToolbar        mMenuToolbar;
  private AppCompatEditText  mFirstName;
  private AppCompatEditText  mLastName;
  private AppCompatEditText  mPhoneNumber;
  private ImageView          mFlag;
  private AppCompatEditText  mEmail;
  /**
   * Each name flag holds whether the trimmed text has at least two characters. The text watchers
   * in onCreateView update both name flags on every edit.
   */
  private boolean            mValidFirstName;
  private boolean            mValidLastName;
  /**
   * This flag is written only by formatNumber, so it reflects the text and country as of the last
   * format call, not the current keystrokes.
   */
  private boolean            mValidPhoneNumber;
  private boolean            mValidEmail;
  /**
   * Two-letter region code, upper case (for example "BE"). It is passed to libphonenumber as the
   * default region and saved as the phone_country preference after a successful submit.
   */
  private String             mCountry;
  private FlagAdapter        mAdapter;
  /**
   * Loaded in onCreate from SnappyDB. When set, submit patches this user instead of registering,
   * and the form can be prefilled from it.
   */
  private User currentUser;
  private String[]           mPermissions = {android.Manifest.permission.READ_PHONE_NUMBERS};

  /**
   * The adapter item is a country code. It is used both as the flag drawable name and as the new
   * region.
   */
  private void onCountrySelected(DialogInterface dialog, int which) {
    Picasso.with(getActivity())
      .load(mAdapter.getResId(mAdapter.getItem(which), "drawable"))
      .into(mFlag);

    mCountry = mAdapter.getItem(which);

    // An existing number is formatted again against the new region, which also updates its
    // validity flag and colour. An empty field is left alone, so the phone flag keeps its earlier
    // value.
    if (!mPhoneNumber.getText().toString().trim().isEmpty()) {
      mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
    }
  }

  // Formats the number as E164 for the selected country and marks the field valid or invalid
  private String formatNumber(String number) {
    String formatedNumber;
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    Phonenumber.PhoneNumber phone;
    try {
      // A number without a leading plus is read as national for mCountry. For region BE, a
      // national number starting with 0 gets country code 32, and the 0 is dropped in the E164
      // result, which is "+32" followed by the remaining digits.
      phone = phoneUtil.parse(number, mCountry);
      if (phoneUtil.isValidNumberForRegion(phone, mCountry)) {
        formatedNumber = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
        mValidPhoneNumber = true;
        mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
      } else {
        // On an invalid number the text comes back unchanged, so the user's input is never lost.
        // It is only shown in red.
        formatedNumber = number;
        mValidPhoneNumber = false;
        mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        showMessage(getString("error_invalid_phonenumber_region"));
      }
    } catch (NumberParseException e) {
      formatedNumber = number;
      mValidPhoneNumber = false;
      mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
    }

    return formatedNumber;

  }

  private void showCountryPicker(View v) {
    // Each tapped item goes to onCountrySelected with its adapter position.
    new AlertDialog.Builder(getActivity())
      .setAdapter(mAdapter, (d, which) -> onCountrySelected(d, which))
      .show();
  }

  public static ValidateFBFragment getInstance() {
    return new ValidateFBFragment();
  }

  private void onPhoneFocusChanged(View view, boolean focused) {
    // The number is formatted only when the field loses focus. The checks skip the work when the
    // activity is finishing or the view was already torn down by onDestroyView, which nulls
    // mPhoneNumber.
    if (!focused) {
      if (getActivity() != null && !getActivity().isFinishing()) {
        if (mPhoneNumber != null) {
          mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
        }
      }

    }
  }

  private void toggleTermsCheckbox(View v) {
    // The whole terms row is clickable, so a tap anywhere in it flips the checkbox.
    mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked());
  }

  private void validateAndRegister(View v) {
    // The number is formatted first so that mValidPhoneNumber matches the current text and
    // country, even if the field never lost focus.
    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
    if (mValidPhoneNumber
      && mValidEmail
      && mValidFirstName
      && mValidLastName
      && mTermsCheckbox.isChecked()) {
      // This bundle is reused by the login callback, which adds the user model before navigating.
      // The patch path builds its own bundle instead, without the phone number.
      Bundle bundle = new Bundle();
      final String phone = mPhoneNumber.getText().toString().trim();
      bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
      bundle.putString(getString(R.string.bundle_phone_number), phone);
      // This User object is sent only by the patch request. Registration sends the field values
      // directly, with the email lowercased.
      User user = new User();
      user.setFirstName(mFirstName.getText().toString().trim());
      user.setLastName(mLastName.getText().toString().trim());
      user.setPhoneNumber(phone);
      user.setEmail(mEmail.getText().toString().trim());
      Callback registerCallback = new Callback() {
        @Override
        public void onFailure(Call call, final IOException e) {
          // The IOException message is parsed as an APIError JSON body. If it is not JSON (a
          // plain network error), apiError is null and the exception itself is shown.
          APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
          // handleFailure shows dialogs and hides the loader, so it is posted to the main thread
          // through BackgroundExecutor.executeOnMainThread.
          BackgroundExecutor.executeOnMainThread(() -> handleFailure(apiError, e));
        }

        private void handleFailure(APIError error, IOException e) {
          hideLoader("loading");
          // A plain network error shows the exception. An API error is matched by substring on the
          // server message text: either phrase shows the fixed phone error dialog instead of the
          // generic error.
          if (error == null) {
            showError(e);
          }
          else if (error.getMessage().contains("blacklisted")
            || error.getMessage().contains("Blocked phonenumber")) {

            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getString("error_title"));
            dialogBuilder.setMessage(getString("phone_validate_error"));
            dialogBuilder.setNeutralButton(getString("ok"), (dialogInterface, i) -> {
              dialogInterface.dismiss();
            });
            dialogBuilder.show();
          }
          else {
            showError(error);
          }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // The registration response is the created user. It is stored in SnappyDB under its id,
          // and that id becomes the current-user preference, so a later onCreate finds it as
          // currentUser.
          User user = Utils.fromJson(response.body()
            .string(), User.class);

          try {
            Application.snappyDB.put(user.getId(), user);
            Application.setPrefString(R.string.shared_pref_current_user_id, user.getId());
          } catch (SnappydbException e) {
            e.printStackTrace();
          }

          hideLoader("loading");

          Callback loginCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              // The login that follows the registration fails the way the registration would.
              APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
              BackgroundExecutor.executeOnMainThread(() -> handleFailure(apiError, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              // The login response is a JSON object whose "user" member holds the user. Its "id"
              // member is stored as the access token.
              JsonObject jsonResponse = Utils.fromJson(response.body()
                .string(), JsonObject.class);
              User user = Utils.fromJson(jsonResponse.get("user")
                .toString(), User.class);

              try {
                Application.snappyDB.put(user.getId(), user);
                Application.setPrefString(R.string.shared_pref_current_user_id, user.getId());
              } catch (SnappydbException e) {
                e.printStackTrace();

              }

              Application.setPrefString(R.string.property_access_token, jsonResponse.get("id")
                .getAsString());
              // The country is stored only after a successful login, so a failed attempt leaves
              // the previous phone_country preference in place.
              Application.setPrefString(R.string.phone_country, mCountry);

              bundle.putSerializable(getString(R.string.bundle_model), user);
              // A sticky post stays in the EventBus until it is removed, so a subscriber that
              // registers later still gets the navigation.
              EventBus.getDefault()
                .postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));

              // After navigating, the user's company is fetched and its raw response body is saved
              // as the company preference. The failure callback has an empty body, so a failed
              // fetch writes nothing.
              Backend.getDefault()
                .get("users", user.getId(), "company", new Callback() {
                  @Override
                  public void onFailure(Call call, IOException e) {

                  }

                  @Override
                  public void onResponse(Call call, Response response) throws IOException {

                    Application.setPrefString(R.string.shared_pref_company, response.body()
                      .string());

                  }
                });

            }
          };

          // The provider returned by the registration decides the login. "google" in any letter
          // case uses Google, and every other value, null included, uses Facebook with the
          // provider id and token from the returned user.
          if ("google".equalsIgnoreCase(user.getType())) {
            Backend.getDefault()
              .getUserManager()
              .loginGoogle(user.getGoogleId(), user.getGoogleToken(), loginCallback);
          }
          else {
            Backend.getDefault()
              .getUserManager()
              .loginFacebook(user.getFacebookId(), user.getFacebookToken(), loginCallback);
          }
        }
      };

      // A stored current user is updated with a patch to its id. Otherwise a new user is
      // registered through whichever login flag the arguments carry. If neither flag is set, no
      // request is sent.
      if (currentUser != null) {
        showLoader("loading");

        Backend.getDefault()
          .patch("users", user, currentUser.getId(), new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
              APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
              hideLoader("loading");
              // The patch failure shows the parsed API error when the message is JSON, and
              // otherwise the exception itself.
              BackgroundExecutor.executeOnMainThread(() -> handlePatchFailure(apiError, e));
            }

            private void handlePatchFailure(APIError error, IOException e) {
              if (error != null) {
                showError(error);
              }
              else {
                showError(e);
              }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              // The patched user replaces currentUser in memory, in SnappyDB and in the
              // current-user preference before navigating.
              currentUser = Utils.fromJson(response.body()
                .string(), User.class);

              try {
                Application.snappyDB.put(currentUser.getId(), currentUser);
                Application.setPrefString(R.string.shared_pref_current_user_id, currentUser.getId());
              } catch (SnappydbException e) {
                e.printStackTrace();
              }

              hideLoader("loading");
              Bundle bundle = new Bundle();
              bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
              Application.setPrefString(R.string.phone_country, mCountry);
              EventBus.getDefault()
                .postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
            }
          });
      }
      else {
        // Both registration calls trim the names and phone number and lowercase the email. They
        // pass the provider id and token from the arguments and share registerCallback.
        if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
          showLoader("loading");
          Backend.getDefault()
            .getUserManager()
            .registerFacebookUser(mFirstName.getText()
                .toString()
                .trim(),
              mLastName.getText()
                .toString()
                .trim(),
              mEmail.getText()
                .toString()
                .toLowerCase()
                .trim(),
              phone.trim(),
              getArguments().getString(getString(R.string.bundle_facebook_id)),
              getArguments().getString(getString(R.string.bundle_facebook_token)),
              registerCallback);

        }
        else if (getArguments().getBoolean(getString(R.string.bundle_google_login))) {
          showLoader("loading");
          Backend.getDefault()
            .getUserManager()
            .registerGoogleUser(mFirstName.getText()
                .toString()
                .trim(),
              mLastName.getText()
                .toString()
                .trim(),
              mEmail.getText()
                .toString()
                .toLowerCase()
                .trim(),
              phone.trim(),
              getArguments().getString(getString(R.string.bundle_google_id)),
              getArguments().getString(getString(R.string.bundle_google_token)),
              registerCallback);
        }
      }

    }
    else if (!mTermsCheckbox.isChecked()) {
      showMessage(getString("terms_not_accepted"));

    }
    else if (!mValidLastName || !mValidFirstName) {
      showMessage(getString("error_invalid_name"));
    }
    else if (!mValidPhoneNumber) {
      showMessage(getString("error_invalid_phonenumber"));
    }
    else if (!mValidEmail) {
      showMessage(getString("error_invalid_email"));
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The listeners attached in onCreateView run before this method, so the setText calls below
    // also update the name and email flags through their text watchers.
    if (getActivity() != null && !getActivity().isFinishing()) {
      // No terms text configured: hide the terms row and accept implicitly
      if ("".equals(getString("register_checkbox_html"))) {
        mTermsContainer.setVisibility(View.GONE);
        mTermsCheckbox.setChecked(true);
      }

      // The arguments take priority. The stored user prefills the form only when there are no
      // arguments.
      if (getArguments() != null) {

        mFirstName.setText(getArguments().getString(getString(R.string.bundle_first_name)));
        if (mFirstName.getText()
          .toString()
          .length() > 2) {
          mValidFirstName = true;
        }
        mLastName.setText(getArguments().getString(getString(R.string.bundle_last_name), ""));
        if (mLastName.getText()
          .toString()
          .length() > 2) {
          mValidLastName = true;
        }

        mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
        if (Patterns.EMAIL_ADDRESS.matcher(mEmail.toString()
          .trim())
          .matches()) {
          mValidEmail = true;
        }
        // The button of the provider that was used is restyled as a label showing the user's name.
        // The other provider's button and the register text are hidden.
        if (getArguments().getBoolean(getString(R.string.bundle_google_login))) {
          mFacebook.setVisibility(View.GONE);
          mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_text)
            .setVisibility(View.GONE);
          TextView googleButton = mGoogle.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_google_text);
          googleButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
          googleButton.setText(getArguments().getString(getString(R.string.bundle_first_name))
            + " "
            + getArguments().getString(getString(R.string.bundle_last_name), ""));
          googleButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
          mGoogle.setBackground(null);
        }
        else if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
          mGoogle.setVisibility(View.GONE);
          mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_text)
            .setVisibility(View.GONE);
          TextView facebookButton = mFacebook.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_facebook_text);
          facebookButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon), null, null, null);
          facebookButton.setText(getArguments().getString(getString(R.string.bundle_first_name))
            + " "
            + getArguments().getString(getString(R.string.bundle_last_name), ""));
          facebookButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
          mFacebook.setBackground(null);
        }

      }
      else if (currentUser != null) {

        mFirstName.setText(currentUser.getFname());
        mLastName.setText(currentUser.getLastName());
        mPhoneNumber.setText(currentUser.getPhoneNumber());
        mEmail.setText(currentUser.getEmail());

        // Here the type must be exactly "google" or "facebook". For any other value, both provider
        // buttons stay as they are.
        if ("google".equals(currentUser.getType())) {
          mFacebook.setVisibility(View.GONE);
          mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_text)
            .setVisibility(View.GONE);
          TextView googleButton = mGoogle.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_google_text);
          googleButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
          googleButton.setText(currentUser.getFullName());
          googleButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
          mGoogle.setBackground(null);
        }
        else if ("facebook".equals(currentUser.getType())) {
          mGoogle.setVisibility(View.GONE);
          mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_text)
            .setVisibility(View.GONE);
          TextView facebookButton = mFacebook.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_facebook_text);
          facebookButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon), null, null, null);
          facebookButton.setText(currentUser.getFullName());
          facebookButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
          mFacebook.setBackground(null);

        }
      }

      mMenuToolbar.setTitle(getString("title_register"));
      mMenuToolbar.setMode(ToolbarMode.BACK);
      mMenuToolbar.setLogo(R.drawable.back_arrow);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // The current-user id comes from preferences. When the lookup finds a stored user, that user
      // is loaded.
      if (Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_user_id, null), User.class) != null) {
        currentUser = Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_user_id, null), User.class);
      }
    } catch (SnappydbException e) {
      e.printStackTrace();
    }

    mAdapter = new FlagAdapter(getActivity(), getActivity().getResources()
      .getStringArray(R.array.countries));

    // The SIM country ISO is upper-cased to match libphonenumber region codes. When Utils.isNull
    // reports it as null or missing, the default_country resource is used instead.
    TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    mCountry = tm.getSimCountryIso()
      .toUpperCase();
    if (Utils.isNull(mCountry)) {
      mCountry = getString(R.string.default_country);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);

    // The shared register layout is reused here, and its password field is hidden.
    mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_password)
      .setVisibility(View.GONE);

    mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
    mFacebook = mRootView.findViewById(R.id.register_facebook);
    mGoogle = mRootView.findViewById(R.id.register_google);
    mFlag = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_phone_flag);
    // The flag drawable is looked up by the lower-cased country code, for example "be" for "BE".
    Picasso.with(getActivity())
      .load(getActivity().getResources()
        .getIdentifier(mCountry.toLowerCase(), "drawable", getActivity().getPackageName()))
      .into(mFlag);

    mFlag.setOnClickListener((v) -> showCountryPicker(v));

    mFirstName = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_firstname);
    mFirstName.setHint(getString("first_name_empty"));
    mFirstName.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        mValidFirstName = s.toString()
          .trim()
          .length() >= 2;

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    mLastName = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_lastname);
    mLastName.setHint(getString("last_name_empty"));
    mLastName.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        mValidLastName = s.toString()
          .trim()
          .length() >= 2;

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    mPhoneNumber = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_phone_number);
    mPhoneNumber.setHint(getString("gsm_number"));
    mPhoneNumber.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Red is set only by formatNumber. Clearing the field resets the colour, so an emptied
        // field does not stay red.
        if (s.length() == 0) {
          mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    // Formatting runs on focus loss rather than on each keystroke, because formatNumber rewrites
    // the text and may show a message.
    mPhoneNumber.setOnFocusChangeListener((view, hasFocus) -> onPhoneFocusChanged(view, hasFocus));

    mEmail = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_email);
    mEmail.setHint(getString("email_empty"));
    mEmail.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Set on every change, so editing a valid address into an invalid one clears it.
        mValidEmail = Patterns.EMAIL_ADDRESS.matcher(s.toString()
          .trim())
          .matches();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    mTermsCheckbox = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.terms_checkbox);
    mTermsContainer = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.terms_container);
    mTermsContainer.setOnClickListener((v) -> toggleTermsCheckbox(v));
    ((TextView) mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.terms_condition_text)).setMovementMethod(LinkMovementMethod.getInstance());

    // The {{terms}} and {{privacy}} placeholders in the HTML template are replaced with the link
    // strings. LinkMovementMethod, set just above, makes the resulting anchors clickable.
    String termsText = getString("register_checkbox_html").replace("{{terms}}", getString("terms_link"))
      .replace("{{privacy}}", getString("privacy_link"));

    // From API 24 the two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY is used. Older
    // versions use the one-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      ((TextView) mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.terms_condition_text)).setText(Html.fromHtml(termsText, Html.FROM_HTML_MODE_LEGACY));
    }
    else {
      ((TextView) mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.terms_condition_text)).setText(Html.fromHtml(termsText));
    }

    mButton = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.register_continue);
    mButton.setText(getString("button_validate_number"));
    mButton.setOnClickListener((v) -> validateAndRegister(v));
    return mRootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Views are released here because the fragment can outlive its view. onPhoneFocusChanged
    // checks mPhoneNumber for null for this reason.
    mRootView = null;
    mMenuToolbar = null;
    mFirstName = null;
    mLastName = null;
    mPhoneNumber = null;
    mEmail = null;
    mButton = null;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

}
