/*
 * Shows one saved iDEAL payment record, passed as a serializable PaymentData argument, and lets
 * the user relabel it, delete it or mark it as the default. onCreateView finds and labels the
 * views. onActivityCreated then reads the record, checks it against the default stored in shared
 * preferences, fills in the fields and icon, and wires up the actions. Saving sends only the new
 * label and closes the screen. Deleting asks for confirmation, removes the record on the server
 * and from the app's local data, and clears the stored default if this record held it. The switch
 * writes or removes one shared preference that holds the method id and data id as JSON.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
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
import com.squareup.picasso.Picasso;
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

public class IdealDetailFragment extends BaseFragment {
  private ViewGroup mRootView;
  /**
   * Assigned in onActivityCreated from the arguments; every later step reads its id, number,
   * holder, label or brand.
   */
  private PaymentData mBankData;

  private ImageView mIcon;
  private TextView mBankNumber;
  private TextView mName;
  private TextView mDefaultText;
  private Switch mDefaultSwitch;
  private AppCompatEditText mDescription;
  private Button mButton;
  private ViewGroup mRemove;
  private MenuToolbar mToolbar;
  private TextView mDescriptionTitle;

  /**
   * Saves a new PaymentData carrying only the "label" entry under mBankData's id. The "loading"
   * loader is shown first and hidden in both callbacks.
   */
  private void saveLabel(View view) {
    PaymentData data = new PaymentData();
    // Surrounding spaces are dropped, so "  Main  " is sent as "Main".
    data.getData().put("label", mDescription.getText().toString().trim());

    showLoader("loading");
    data.save(new Callback() {
      private void showRequestError(APIError error, IOException e) {
        if(error != null) {
          showError(error);
        } else {
          showError(e);
        }
      }

      @Override
      public void onFailure(Call call, IOException e) {
        // The same fallback applies as when choosing a bank: a parsed APIError is shown if there
        // is one, otherwise the exception.
        final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
        hideLoader("loading");

        BackgroundExecutor.executeOnMainThread(() -> {
          showRequestError(error, e);
        });
      }

      @Override
      public void onResponse(Call call, Response response) {
        hideLoader("loading");
        // The back stack changes on the main thread, and only while this screen is still shown.
        BackgroundExecutor.executeOnMainThread(() -> {
          if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
        });
      }
    }, mBankData.getId());
  }

  /**
   * Called from the dialog's positive button. Only a successful response changes local state; a
   * failed request leaves the screen and the stored data as they are.
   */
  private void deleteBankData(DialogInterface dialogInterface, int id) {
    Backend.getDefault().delete("paymentData", mBankData.getId(), new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {

      }

      @Override
      public void onResponse(Call call, Response response) {
        // Removes the record from the app's shared instance so other screens stop listing it.
        Application.getSharedInstance().deletePaymentData(mBankData);
        // The switch shows whether this record is the stored default, so the preference is cleared
        // only in that case.
        if(mDefaultSwitch.isChecked()) {
          Application.removePref(R.string.shared_pref_default_paymentmethod);
        }

        // The back stack changes on the main thread, and only while this screen is still shown.
        BackgroundExecutor.executeOnMainThread(() -> {
          if (isAdded()) getActivity().getSupportFragmentManager().popBackStack();
        });
      }
    });
  }

  public static IdealDetailFragment getInstance() {
    return new IdealDetailFragment();
  }

  private void showDeleteDialog(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder((getActivity()));
    // The negative button has no listener, so tapping it just dismisses the dialog.
    builder.setMessage(getString("delete_paymentdata"))
        .setPositiveButton(getString("yes"), (dialog, id) -> deleteBankData(dialog, id))
        .setNegativeButton(android.R.string.no, null)
        .show();
  }

    /**
     * Stores the default as a JSON object under two resource-named keys, for example method id
     * "m1" and data id "d1" for this record. Turning the switch off removes the preference
     * entirely, whichever record it named.
     */
    private void onDefaultChanged(CompoundButton view, boolean on) {
        if(on) {
            JsonObject obj = new JsonObject();
            obj.addProperty(getString(R.string.bundle_paymentmethod_id),
                    mBankData.getPaymentMethodId());
            obj.addProperty(getString(R.string.bundle_paymentdata_id), mBankData.getId());

            Application.setPrefString(R.string.shared_pref_default_paymentmethod, obj.toString());
        } else {
            Application.removePref(R.string.shared_pref_default_paymentmethod);
        }
    }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mToolbar.setTitle(getString("title_ideal_detail"));
    mToolbar.setMode(ToolbarMode.BACK);
    mToolbar.setLogo(R.drawable.back_arrow);

    if(getArguments() != null) {
      mBankData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_ideal_bank));
    }

    // When no default is stored, "{}" parses to an empty object, so both lookups below are
    // skipped.
    JsonObject defBank = Utils.fromJson(Application.getPrefString(
        R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
    String defId = "";
    String defMethodId = "";
    if(defBank.has(getString(R.string.bundle_paymentdata_id))) {
      defId = defBank.get(getString(R.string.bundle_paymentdata_id)).getAsString();
    }
    if(defBank.has(getString(R.string.bundle_paymentmethod_id))) {
      defMethodId = defBank.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
    }

    // The default is recognized by payment-data id alone.
    if(defId.equals(mBankData.getId())) {
      mDefaultSwitch.setChecked(true);
    }

    if(!Utils.isNull(mBankData.getCardNumber()))
      mBankNumber.setText(mBankData.getCardNumber());

    mName.setText(mBankData.getHolderName());
    mDescription.setText(mBankData.getLabel());

    // The brand can be either a web URL, which Picasso loads, or a name that is mapped to a
    // drawable resource. For example, "ING Bank" looks up "ing_bank". A missing brand falls back
    // to the generic iDEAL drawable.
    if(!Utils.isNull(mBankData.getBrand()) && Patterns.WEB_URL.matcher(mBankData.getBrand()).matches()) {
      Picasso.with(getActivity()).load(mBankData.getBrand()).into(mIcon);
    } else {
      int id;
      if(!Utils.isNull(mBankData.getBrand()))
        id = Application.getSharedInstance().getResId(mBankData.getBrand()
                .replace(" ", "_").toLowerCase(), "drawable");
      else
        id = R.drawable.ideal;
      mIcon.setImageResource(id);
    }

    mButton.setOnClickListener(view -> {
      saveLabel(view);
    });
    mRemove.setOnClickListener(view -> {
      showDeleteDialog(view);
    });

    // The listener is attached after the initial setChecked above, so marking the current default
    // on opening does not rewrite the preference.
    mDefaultSwitch.setOnCheckedChangeListener((button, checked) -> onDefaultChanged(button, checked));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_details, container, false);
    mToolbar = (MenuToolbar) mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);
    mBankNumber = (TextView) mRootView.findViewById(R.id.bank_number);
    mName = (TextView) mRootView.findViewById(R.id.bank_description);
    // This is placeholder text; onActivityCreated replaces it with the holder name.
    mName.setText(getString("direct_debit"));
    mIcon = (ImageView) mRootView.findViewById(R.id.bank_icon);
    mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
    mDescription.setHint(getString("description_hint"));
    mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
    mButton = (Button) mRootView.findViewById(R.id.button);
    mButton.setText(getString("update_paymentmethod"));
    mRemove = (ViewGroup) mRootView.findViewById(R.id.remove_container);
    mDescriptionTitle = (TextView) mRootView.findViewById(R.id.description_title);
    mDescriptionTitle.setText(getString("description"));
    mDefaultText = (TextView) mRootView.findViewById(R.id.set_default_text);
    mDefaultText.setText(getString("set_as_default"));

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
