package com.peldafen.passenger.data.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.POI;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The order screen's filter lists over the points of interest and the recent places. Items are
 * POI, Address or FilterPlace, so getItem returns Object.
 */
public class FilterResultAdapter extends android.widget.ArrayAdapter<Object> {

    /**
     * The order screen's four filter tabs, in order. Nearby: all points of interest, nearest
     * first. Recent: the recent places. Filter3 (third tab): the airports, nearest first. Filter4
     * (fourth tab): the points of interest inside the visible map, nearest first.
     */
    public enum Filter { Nearby, Recent, Filter3, Filter4 }

    /**
     * Compared with the POI type ignoring case.
     */
    private static final String AIRPORT_TYPE = "airport";

    private final ArrayList<POI> mPois;
    private Filter mFilter;
    /**
     * Recent items are shown as given, without sorting or distances.
     */
    private ArrayList<Object> mRecent = new ArrayList<>();
    private LatLngBounds mBounds;
    private Double mLatitude;
    private Double mLongitude;

    /**
     * location is where distances are measured from until setLatitude/setLongitude move it; it and
     * pois may be null.
     */
    public FilterResultAdapter(Activity activity, ArrayList<POI> pois, Filter filter, LatLng location) {
        // Resource 0 is passed because getView inflates item_place itself.
        super(activity, 0);
        // A null list becomes an empty one, so refresh can always iterate.
        mPois = pois != null ? pois : new ArrayList<>();
        mFilter = filter;
        if (location != null) {
            mLatitude = location.latitude;
            mLongitude = location.longitude;
        }
        // Filled at once, so the list is ready before any setter is called.
        refresh();
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
        refresh();
    }

    public void setmRecent(ArrayList<Object> recent) {
        mRecent = recent;
        refresh();
    }

    /**
     * The visible map area for Filter4; null shows no places.
     */
    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
        refresh();
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
        refresh();
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
        refresh();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_place, parent, false);
        AutoCompleteAdapter.showItem(view, getItem(position));
        return view;
    }

    /**
     * Fills the list for the current filter.
     */
    private void refresh() {
        ArrayList<Object> items = new ArrayList<>();
        if (mFilter == Filter.Recent) {
            items.addAll(mRecent);
        } else {
            ArrayList<POI> pois = new ArrayList<>();
            for (POI poi : mPois) {
                // A point of interest without GPS is left out of every POI tab, because both the
                // distance and the bounds check need its position.
                if (poi.getGps() == null) {
                    continue;
                }
                LatLng position = new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude());
                // && binds tighter than ||, so each tab's condition stands on its own.
                if (mFilter == Filter.Nearby
                        || mFilter == Filter.Filter3 && AIRPORT_TYPE.equalsIgnoreCase(poi.getType())
                        || mFilter == Filter.Filter4 && mBounds != null && mBounds.contains(position)) {
                    // Sets the distance on the POI object held in mPois. It must be set before
                    // sorting, which puts the nearest first.
                    poi.setDistance(distanceTo(position));
                    pois.add(poi);
                }
            }
            Collections.sort(pois);
            items.addAll(pois);
        }
        // Stops clear and addAll from each notifying, so the list is redrawn once.
        // notifyDataSetChanged turns notifying back on.
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Metres from the current location, or 0 while it is unknown.
     */
    private float distanceTo(LatLng position) {
        if (mLatitude == null || mLongitude == null) {
            // With no location, every distance is 0.
            return 0;
        }
        float[] result = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, position.latitude, position.longitude, result);
        return result[0];
    }
}
