/*
 * Builds the about screen from two sources: the app label with the installed version name
 * appended, and the company JSON kept in shared preferences. For example, a version name "2.3"
 * gives the app name followed by " V2.3". The toolbar is set to hamburger mode with the menu icon
 * and the title looked up under "drawer_about".
 */
package com.peldafen.passenger.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.views.MenuToolbar;

/**
 * About the app: its name and version, and the user's taxi company with its phone number when
 * one is stored.
 */
public class AboutFragment extends BaseFragment {

    public static AboutFragment getInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        MenuToolbar menuToolbar = rootView.findViewById(R.id.menu_toolbar);
        menuToolbar.setTitle(getString("drawer_about"));
        menuToolbar.setLogo(R.drawable.ic_action_menu);
        menuToolbar.setMode(ToolbarMode.HAMBURGER);

        String app = getString(R.string.app_name);
        try {
            // If the package lookup throws NameNotFoundException, or the version name is null, the
            // label stays the bare app name.
            String versionName = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
            if (versionName != null) app += " V" + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.about_app)).setText(app);

        // An empty default stands for no stored company. The name and phone views then keep
        // whatever the layout gives them.
        final String companyJson = Application.getPrefString(R.string.shared_pref_company, "");
        if (!TextUtils.isEmpty(companyJson)) {
            // The stored JSON is parsed into a Company only to fill the name and phone number
            // views.
            Company company = Utils.fromJson(companyJson, Company.class);
            ((TextView) rootView.findViewById(R.id.about_company_name)).setText(company.getName());
            ((TextView) rootView.findViewById(R.id.about_company_phone)).setText(company.getPhoneNumber());
        }
        return rootView;
    }
}
