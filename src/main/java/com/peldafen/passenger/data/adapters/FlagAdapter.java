package com.peldafen.passenger.data.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import java.util.Locale;

/**
 * The country picker's list: each item is a phone region code such as "NL", shown with its flag
 * and the country's name.
 */
public class FlagAdapter extends ArrayAdapter<String> {

    public FlagAdapter(Activity activity, String[] countries) {
        // The item_flag resource here is only what ArrayAdapter needs; getView inflates the row
        // itself.
        super(activity, R.layout.item_flag, countries);
    }

    /**
     * The id of the resource named after the lower-case country code, e.g. drawable "nl" for "NL";
     * 0 when there is none.
     */
    public int getResId(String countryCode, String resType) {
        return Application.getSharedInstance().getResId(countryCode, resType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_flag, parent, false);
        String country = getItem(position);
        ((ImageView) view.findViewById(R.id.flag_image)).setImageResource(getResId(country, "drawable"));
        ((TextView) view.findViewById(R.id.flag_name)).setText(new Locale("", country).getDisplayCountry());
        return view;
    }
}
