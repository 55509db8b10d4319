/*
 * Draws the vehicle types of the older booking flow into item_vehicle_type rows through an
 * ArrayAdapter. getView reads each type's availability once and derives from it the info text and
 * whether the row looks and acts enabled.
 */
package com.peldafen.passenger.data.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.VehicleType;

import java.util.List;

/**
 * The vehicle list of the older booking flow: name, price and availability per type. A type can
 * be picked when it is available, or when it is only available later (it then shows that time);
 * other rows are disabled.
 */
public class VehicleAdapter extends ArrayAdapter<VehicleType> {

    public VehicleAdapter(Activity activity, List<VehicleType> vehicleTypes) {
        super(activity, R.layout.item_vehicle_type, vehicleTypes);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_vehicle_type, parent, false);
        VehicleType vehicleType = getItem(position);
        Application app = Application.getSharedInstance();
        boolean available = "available".equalsIgnoreCase(vehicleType.getAvailability());
        // A type counts as later only when it is "unavailable_time" and has a time to show;
        // without one it is treated like any other unavailable type.
        boolean later = "unavailable_time".equalsIgnoreCase(vehicleType.getAvailability()) && vehicleType.getEtp() != null;

        // This list marks no choice, so the shared layout's check mark is hidden in every row;
        // below, amounts are in minor units, so 1250 shows as 12.50 in its currency.
        view.findViewById(R.id.vehicle_check).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.vehicle_name)).setText(app.getString(vehicleType.getTag()));
        ((TextView) view.findViewById(R.id.vehicle_price)).setText(vehicleType.getAmount() == null ? ""
                : Utils.priceFormat(vehicleType.getAmount() / 100f, vehicleType.getCurrency()));
        ((TextView) view.findViewById(R.id.vehicle_info)).setText(available ? ""
                : later ? vehicleType.getEtp().toString(BaseFragment.sDateFormat) : app.getString(vehicleType.getAvailability()));
        // Enabling and alpha go together: available or later rows are fully opaque, all others are
        // disabled and dimmed to 0.4.
        view.setEnabled(available || later);
        view.setAlpha(available || later ? 1f : 0.4f);
        return view;
    }
}
