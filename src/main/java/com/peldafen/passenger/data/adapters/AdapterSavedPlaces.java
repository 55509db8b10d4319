package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Address;

import java.util.ArrayList;

/**
 * The saved places, by name and address. A tap on a row reaches onItemClick and a tap on its menu
 * button onMoreClick; both views carry the row's ViewHolder as their tag.
 */
public class AdapterSavedPlaces extends RecyclerView.Adapter<AdapterSavedPlaces.ViewHolder> {
    private final LayoutInflater mInflater;
    private ArrayList<Address> mPlaces;
    private final View.OnClickListener mOnItemClick;
    private final View.OnClickListener mOnMoreClick;

    public AdapterSavedPlaces(ArrayList<Address> places, Context context, View.OnClickListener onItemClick,
                              View.OnClickListener onMoreClick) {
        mInflater = LayoutInflater.from(context);
        mPlaces = places;
        mOnItemClick = onItemClick;
        mOnMoreClick = onMoreClick;
    }

    /**
     * Replaces the list and redraws it.
     */
    public void setNewData(ArrayList<Address> places) {
        // The given list is kept, not copied, and every row is redrawn.
        mPlaces = places;
        notifyDataSetChanged();
    }

    public Address getItem(int position) {
        // The position must lie within the list; -1 throws.
        return mPlaces.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_saved_place, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Address place = mPlaces.get(position);
        ((TextView) holder.itemView.findViewById(R.id.place_title)).setText(place.getSynonym());
        ((TextView) holder.itemView.findViewById(R.id.place_sub_title)).setText(place.getAddressLine());
    }

    @Override
    public int getItemCount() {
        return mPlaces.size();
    }

    /**
     * One row; it is the tag of the row and of its menu button.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            itemView.setOnClickListener(mOnItemClick);
            // item_saved_place must contain saved_place_more, or the next line throws.
            View more = itemView.findViewById(R.id.saved_place_more);
            // Both views carry the holder, so either listener can find the row's position.
            more.setTag(this);
            more.setOnClickListener(mOnMoreClick);
        }
    }
}
