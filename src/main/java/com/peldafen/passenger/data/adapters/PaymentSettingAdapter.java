package com.peldafen.passenger.data.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.util.ArrayList;

/**
 * The user's payment options: first the stored payment data and Stripe cards, then the simple
 * methods that need no data (cash in the taxi and the like). getItem gives the PaymentData, the
 * Stripe PaymentMethod or our PaymentMethod of a row. Outside ordering each row shows whether it
 * is the stored default; while ordering a tap chooses for this booking only, so no mark is shown.
 */
public class PaymentSettingAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * A raw list, because it holds two unrelated types: PaymentData and Stripe PaymentMethod.
     */
    private final ArrayList mData;
    private final ArrayList<PaymentMethod> mSimpleMethods;
    private final boolean mIsOrdering;

    /**
     * @param data       PaymentData and com.stripe.android.model.PaymentMethod items
     * @param isOnDemand the methods arrive already filtered for an on-demand ride
     */
    public PaymentSettingAdapter(Activity activity, ArrayList data, ArrayList<PaymentMethod> simpleMethods, boolean isOrdering, boolean isOnDemand) {
        mInflater = LayoutInflater.from(activity);
        mData = data;
        mSimpleMethods = simpleMethods;
        mIsOrdering = isOrdering;
    }

    @Override
    public int getCount() {
        // Data rows come first, then the simple methods.
        return mData.size() + mSimpleMethods.size();
    }

    @Override
    public Object getItem(int position) {
        // With 2 data rows and 3 methods, position 3 is simple method 1.
        return position < mData.size() ? mData.get(position) : mSimpleMethods.get(position - mData.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Drops a deleted payment data row; callable from any thread, the list changes on the main
     * thread.
     */
    public void remove(int position) {
        // The bounds check runs on the main thread against the list as it is then. A position past
        // the data rows is ignored, so simple methods are never removed.
        BackgroundExecutor.executeOnMainThread(() -> {
            if (position < mData.size()) {
                mData.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_payment_setting, parent, false);
        ImageView icon = view.findViewById(R.id.payment_icon);
        TextView title = view.findViewById(R.id.payment_title);
        TextView subtitle = view.findViewById(R.id.payment_subtitle);

        // The stored default is {<method id key>: .., <data id key>: ..}; a simple method set as
        // default is stored with its own id in the method slot and an empty data slot.
        JsonObject defaults = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
        String defaultDataId = idOf(defaults, R.string.bundle_paymentdata_id);
        String defaultMethodId = idOf(defaults, R.string.bundle_paymentmethod_id);

        Object item = getItem(position);
        boolean isDefault;
        if (item instanceof PaymentData) {
            PaymentData data = (PaymentData) item;
            isDefault = defaultDataId.equals(data.getId());
            title.setText(!Utils.isNull(data.getLabel()) ? data.getLabel() : data.getHolderName());
            subtitle.setText(data.getCardNumber() != null ? data.getCardNumber() : data.getHolderName());
            icon.setImageResource(iconOf(data));
        } else if (item instanceof com.stripe.android.model.PaymentMethod) {
            com.stripe.android.model.PaymentMethod card = (com.stripe.android.model.PaymentMethod) item;
            // A Stripe card is the default when its id is in the data slot.
            isDefault = defaultDataId.equals(card.id);
            title.setText(card.card != null ? card.card.brand.getDisplayName() : card.id);
            // Only the last four digits are shown, e.g. "**** **** **** 1234".
            subtitle.setText(card.card != null ? String.format("**** **** **** %s", card.card.last4) : "");
            icon.setImageResource(R.drawable.creditcard);
        } else {
            PaymentMethod method = (PaymentMethod) item;
            // The method slot alone counts only while the data slot is empty. So when stored data
            // is the default, the method named beside it is not marked as well.
            isDefault = defaultDataId.equals(method.getId()) || (defaultDataId.isEmpty() && defaultMethodId.equals(method.getId()));
            title.setText(method.getLabel());
            subtitle.setText("");
            icon.setImageResource("cash_in_cab".equals(method.getTag()) ? R.drawable.cash : R.drawable.creditcard);
        }
        // While ordering, the mark is always hidden.
        view.findViewById(R.id.payment_default).setVisibility(!mIsOrdering && isDefault ? View.VISIBLE : View.GONE);
        return view;
    }

    private static String idOf(JsonObject defaults, int key) {
        String name = Application.getSharedInstance().getString(key);
        // Null defaults or a missing key give "" rather than null, so the equals calls in getView
        // never see null.
        return defaults != null && defaults.has(name) ? defaults.get(name).getAsString() : "";
    }

    /** A card shows its brand's icon (as the card details do), a bank the iDEAL logo, PayPal its own. */
    private static int iconOf(PaymentData data) {
        if ("card".equals(data.getType())) {
            String brand = data.getBrand();
            int resource = Application.getSharedInstance().getResId(
                    brand != null && !brand.startsWith("ady_card_") ? String.format("ady_card_%s", brand) : brand, "mipmap");
            return !Utils.isNull(resource) ? resource : R.drawable.creditcard;
        } else if ("bank".equals(data.getType())) {
            return R.drawable.ideal;
        } else if ("paypal".equals(data.getType())) {
            return R.drawable.paypal;
        }
        return R.drawable.creditcard;
    }
}
