/*
 * Builds the suggestion list for a typed address and draws its rows. The Filter from getFilter
 * searches off the main thread: it trims the text, optionally gathers matching stored points of
 * interest and recent addresses, then appends Places predictions, and hands the whole list to
 * publishResults, which swaps it into mItems on the main thread. getView and the static showItem
 * draw whichever item type is at a position, and convertResultToString decides what text a chosen
 * suggestion leaves in the field.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.gson.reflect.TypeToken;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions for a typed address: the Places predictions, preceded (when made withLocal) by the
 * matching points of interest and recent addresses. Items are POI, Address or
 * AutocompletePrediction, so getItem returns Object.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "AutoCompleteAdapter";
    /**
     * This is the longest one filtering pass waits for Places; after it the await throws,
     * findPredictions returns no predictions, and only local matches are shown.
     */
    private static final long PLACES_TIMEOUT_SECONDS = 10;

    private final Context mContext;
    private final boolean mWithLocal;
    /**
     * Only ever replaced whole in publishResults, never changed in place, so the worker thread
     * building the next list never touches the list the rows are read from.
     */
    private List<Object> mItems = new ArrayList<>();

    public AutoCompleteAdapter(Context context, boolean withLocal) {
        mContext = context;
        mWithLocal = withLocal;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows can be reused as they are because showItem overwrites the title, the
        // subtitle and the subtitle's visibility each time.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_place, parent, false);
        showItem(view, mItems.get(position));
        return view;
    }

    /**
     * Fills an item_place row: a POI or filter place by name, an address by its line and city, a
     * prediction by its name (in bold) and address.
     */
    static void showItem(View view, Object item) {
        CharSequence title = null;
        CharSequence subTitle = null;
        if (item instanceof POI) {
            title = ((POI) item).getName();
            // A POI without an address gets a null subtitle, which the visibility step below
            // hides.
            subTitle = ((POI) item).getAddress() != null ? ((POI) item).getAddress().getAddressLine() : null;
        } else if (item instanceof Address) {
            title = ((Address) item).getAddressLine();
            subTitle = ((Address) item).getCity();
        } else if (item instanceof FilterPlace) {
            title = ((FilterPlace) item).getName();
        } else if (item instanceof AutocompletePrediction) {
            title = ((AutocompletePrediction) item).getPrimaryText(new StyleSpan(Typeface.BOLD));
            subTitle = ((AutocompletePrediction) item).getSecondaryText(null);
        }
        ((TextView) view.findViewById(R.id.place_title)).setText(title);
        TextView subTitleView = view.findViewById(R.id.place_sub_title);
        subTitleView.setText(subTitle);
        // An item with no subtitle, such as any FilterPlace, has the subtitle view removed from
        // the layout instead of showing an empty line.
        subTitleView.setVisibility(Utils.isNull(subTitle) ? View.GONE : View.VISIBLE);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Object> items = new ArrayList<>();
                // A null or whitespace-only constraint skips both searches and publishes an empty
                // list; trimming means "  cent " searches for "cent".
                if (constraint != null && constraint.toString().trim().length() > 0) {
                    String text = constraint.toString().trim();
                    if (mWithLocal) {
                        // Lower-cased once here with the default locale, as addLocalMatches lowers
                        // each name, so "Cent" matches a POI named "Central Station".
                        addLocalMatches(items, text.toLowerCase(Locale.getDefault()));
                    }
                    items.addAll(findPredictions(text));
                }
                FilterResults results = new FilterResults();
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mItems = (List<Object>) results.values;
                // An empty result is reported with notifyDataSetInvalidated, the BaseAdapter call
                // for data that is no longer valid, while any non-empty list uses
                // notifyDataSetChanged.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            /**
             * The text a chosen item puts in the field.
             */
            @Override
            public CharSequence convertResultToString(Object item) {
                if (item instanceof POI) {
                    return ((POI) item).getName();
                } else if (item instanceof Address) {
                    return ((Address) item).getAddressLine();
                } else if (item instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) item).getFullText(null).toString();
                }
                // Other items, such as a FilterPlace, fall back to the Filter default, which gives
                // the item's toString, or an empty string for null.
                return super.convertResultToString(item);
            }
        };
    }

    /**
     * Adds the stored points of interest whose name contains text, then the recent addresses
     * (with coordinates) whose line contains it.
     */
    private void addLocalMatches(List<Object> items, String text) {
        try {
            // A failed read is logged and skips only the points of interest; the recent addresses
            // below are still searched.
            ArrayList<?> pois = Application.snappyDB.get(mContext.getString(R.string.all_pois), ArrayList.class);
            for (Object poi : pois) {
                if (poi instanceof POI && ((POI) poi).getName() != null
                        && ((POI) poi).getName().toLowerCase(Locale.getDefault()).contains(text)) {
                    items.add(poi);
                }
            }
        } catch (SnappydbException e) {
            Log.e(TAG, "No points of interest", e);
        }
        ArrayList<Address> recent = Utils.fromJson(Application.getPrefString(R.string.recent, ""),
                new TypeToken<ArrayList<Address>>() { }.getType());
        if (recent != null) {
            for (Address address : recent) {
                String line = address.getAddressLine();
                // Recent addresses lacking either coordinate or an address line are left out.
                if (address.getLatitude() != null && address.getLongitude() != null && line != null
                        && line.toLowerCase(Locale.getDefault()).contains(text)) {
                    items.add(address);
                }
            }
        }
    }

    /**
     * Asks Places for predictions; runs on the filter's worker thread, so it may wait for them.
     * A failure gives none.
     */
    private List<AutocompletePrediction> findPredictions(String text) {
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(Application.getSessionToken())
                .setQuery(text)
                .build();
        try {
            // Tasks.await blocks this thread for at most the timeout; a timeout, interruption or
            // failed task all end in the catch below.
            return Tasks.await(Application.getSharedInstance().getPlacesClient().findAutocompletePredictions(request),
                    PLACES_TIMEOUT_SECONDS, TimeUnit.SECONDS).getAutocompletePredictions();
        } catch (Exception e) {
            Log.e(TAG, "Place search failed", e);
            return new ArrayList<>();
        }
    }
}
