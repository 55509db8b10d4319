/*
 * Hosts two child fragments, the map and the order steps, and finds them by tag to forward back
 * presses and permission results. The children are added only when no "map" child exists yet.
 * After a configuration change, the restored children are therefore reused instead of being added
 * a second time. Back goes to the order child only if that child is an OrderFragment. Permission
 * results go to the map child whenever it is present.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;

/**
 * The step-by-step order screen: the map (child tagged "map") with OrderFragment on top of it.
 */
public class MainFragment extends BaseFragment {
    private static final String MAP = "map";
    private static final String ORDER = "order";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag(MAP) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.main_map, MapFragment.getInstance(), MAP)
                    .replace(R.id.main_order, OrderFragment.getInstance(), ORDER)
                    .commit();
        }
    }

    /** Back is handled by the order steps. */
    @Override
    public void backPressed() {
        // If the order child is missing or of another type, back does nothing here.
        Fragment order = getChildFragmentManager().findFragmentByTag(ORDER);
        if (order instanceof OrderFragment) {
            ((OrderFragment) order).backPressed();
        }
    }

    /** The map asks for the location permission, so it gets the answer. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment map = getChildFragmentManager().findFragmentByTag(MAP);
        if (map != null) {
            map.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
