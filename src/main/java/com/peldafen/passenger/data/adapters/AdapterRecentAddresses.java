/*
 * Rows are drawn by AutoCompleteAdapter.showItem, so recent addresses look the same as
 * autocomplete results. Holder is an inner class so that its constructor can attach this adapter's
 * click listener.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Address;

import java.util.ArrayList;

/**
 * The recently used addresses. A tap reaches the click listener with the row's Holder as the
 * view's tag.
 */
public class AdapterRecentAddresses extends RecyclerView.Adapter<AdapterRecentAddresses.Holder> {
    private final LayoutInflater mInflater;
    private final ArrayList<Address> mAddresses;
    private final View.OnClickListener mOnClickListener;

    public AdapterRecentAddresses(Context context, ArrayList<Address> addresses, View.OnClickListener onClickListener) {
        mInflater = LayoutInflater.from(context);
        mAddresses = addresses;
        mOnClickListener = onClickListener;
    }

    /**
     * The address at position, or null outside the list.
     */
    public Address getItem(int position) {
        // The bounds check returns null instead of throwing, for example for position -1 or for a
        // position equal to the list size.
        return position >= 0 && position < mAddresses.size() ? mAddresses.get(position) : null;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(mInflater.inflate(R.layout.item_place, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Binding only passes the address to showItem; the tag and the listener were already set
        // when the Holder was created.
        AutoCompleteAdapter.showItem(holder.itemView, mAddresses.get(position));
    }

    @Override
    public int getItemCount() {
        return mAddresses.size();
    }

    /**
     * One row; it is its view's tag.
     */
    public class Holder extends RecyclerView.ViewHolder {
        /**
         * This runs once per created view. Recycled rows keep their tag and listener, and only
         * their contents change on bind.
         */
        Holder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            itemView.setOnClickListener(mOnClickListener);
        }
    }
}
