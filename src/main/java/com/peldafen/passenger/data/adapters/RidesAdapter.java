package com.peldafen.passenger.data.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Ride;

import java.util.ArrayList;

/**
 * The user's rides in two groups: the active rides (group 0), then the past rides (group 1), which
 * grow a page at a time. Each row shows the pickup time, the route and the status. Both groups are
 * always there, so the list can expand them before the rides arrive; the list counts as empty
 * while neither group holds a ride, which shows its empty view.
 */
public class RidesAdapter extends BaseExpandableListAdapter {
    /**
     * Any position other than 0 maps to the past rides.
     */
    private static final int GROUP_ACTIVE = 0;

    private final LayoutInflater mInflater;
    private final ArrayList<Ride> mActiveRides = new ArrayList<>();
    private final ArrayList<Ride> mPastRides = new ArrayList<>();

    public RidesAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
    }

    /** Replaces the active rides. */
    public void setActiveRidesData(ArrayList<Ride> rides) {
        mActiveRides.clear();
        // The rides are copied into this adapter's own list, so later changes to the caller's list
        // do not show.
        mActiveRides.addAll(rides);
        notifyDataSetChanged();
    }

    /** Appends a page of past rides. */
    public void setPastRidesData(ArrayList<Ride> rides) {
        // Past rides are only ever appended; nothing here clears them.
        mPastRides.addAll(rides);
        notifyDataSetChanged();
    }

    /** The number of past rides loaded, which is the offset of the next page. */
    public int getPastCount() {
        return mPastRides.size();
    }

    private ArrayList<Ride> group(int groupPosition) {
        return groupPosition == GROUP_ACTIVE ? mActiveRides : mPastRides;
    }

    @Override
    public boolean isEmpty() {
        // The default isEmpty tests for no groups, and there are always two. Without this
        // override, the empty view would never show.
        return mActiveRides.isEmpty() && mPastRides.isEmpty();
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return group(groupPosition).size();
    }

    @Override
    public ArrayList<Ride> getGroup(int groupPosition) {
        return group(groupPosition);
    }

    @Override
    public Ride getChild(int groupPosition, int childPosition) {
        return group(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so the same id occurs in both groups. That
        // is why hasStableIds is false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_ride_group, parent, false);
        // The group titles are string resources looked up by name.
        String title = groupPosition == GROUP_ACTIVE ? "active_rides" : "past_rides";
        ((TextView) view.findViewById(R.id.ride_group_title)).setText(Application.getSharedInstance().getString(title));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_ride, parent, false);
        Ride ride = getChild(groupPosition, childPosition);
        // A ride without a requested date shows no date.
        String date = Utils.isNull(ride.getRequestedDate()) ? "" : Utils.getReadableTime(ride.getRequestedDate()).toString(BaseFragment.sDateFormat);
        ((TextView) view.findViewById(R.id.ride_date)).setText(date);
        ((TextView) view.findViewById(R.id.ride_departure)).setText(ride.getDeparture() != null ? ride.getDeparture().getAddressLine() : "");
        ((TextView) view.findViewById(R.id.ride_destination)).setText(ride.getDestination() != null ? ride.getDestination().getAddressLine() : "");
        ((TextView) view.findViewById(R.id.ride_status)).setText(Application.getSharedInstance().getString("status_" + ride.getStatus()));
        return view;
    }
}
