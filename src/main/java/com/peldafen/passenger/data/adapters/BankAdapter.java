package com.peldafen.passenger.data.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The iDEAL banks to choose from: each item is an issuer map with "issuer_id" and "issuer_name",
 * shown by its name and logo. The logo is the drawable named after the bank as IdealDetailFragment
 * names it, e.g. "ING Bank" shows ing_bank.
 */
public class BankAdapter extends ArrayAdapter<HashMap<String, String>> {

    public BankAdapter(Activity activity, ArrayList<HashMap<String, String>> banks) {
        // The super class inflates item_bank and fills bank_name from the map's toString. getView
        // then overwrites it with the issuer name.
        super(activity, R.layout.item_bank, R.id.bank_name, banks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String name = getItem(position).get("issuer_name");
        ((TextView) view.findViewById(R.id.bank_name)).setText(name);
        // "ING Bank" becomes "ing_bank". A null name or a missing drawable gives 0, which shows
        // the iDEAL logo instead.
        int icon = name == null ? 0 : Application.getSharedInstance().getResId(name.replace(" ", "_").toLowerCase(), "drawable");
        ((ImageView) view.findViewById(R.id.bank_icon)).setImageResource(icon != 0 ? icon : R.drawable.ideal);
        return view;
    }
}
