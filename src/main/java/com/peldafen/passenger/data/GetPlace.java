package com.peldafen.passenger.data;

import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.events.OrderAddressEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fetches the details of a Places prediction and posts them as an OrderAddressEvent carrying an
 * Address model, with the side that the lookup was started for, if any (else the receiver decides
 * pickup or destination). Blocks on the fetch, so it runs on a background thread.
 */
public class GetPlace implements Runnable {
    private static final String TAG = "GetPlace";
    /**
     * The POI code that marks an airport address; the summary then asks for a flight number.
     */
    private static final String AIRPORT_CODE = "airport";

    private final String mPlaceId;
    private final String mName;
    private final boolean mIsAirport;
    /**
     * Boxed so that null leaves the side to the receiver.
     */
    private final Boolean mIsPickup;

    public GetPlace(String placeId, boolean isAirport) {
        // No side: the receiver picks pickup or destination.
        this(placeId, isAirport, null);
    }

    /** For a lookup started from one side of the order: its answer goes to that side. */
    public GetPlace(String placeId, boolean isAirport, Boolean isPickup) {
        mPlaceId = placeId;
        mName = null;
        mIsAirport = isAirport;
        mIsPickup = isPickup;
    }

    /**
     * For a filter result: its name becomes the address line, and an AIRPORT type marks it as an
     * airport.
     */
    public GetPlace(String placeId, String name, List<Place.Type> types) {
        mPlaceId = placeId;
        mName = name;
        // A null type list counts as no airport.
        mIsAirport = types != null && types.contains(Place.Type.AIRPORT);
        mIsPickup = null;
    }

    @Override
    public void run() {
        // Only these fields are requested; other fields of the returned Place stay null.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
                Place.Field.LAT_LNG);
        Place place;
        try {
            // Tasks.await blocks and throws when called on the main thread.
            place = Tasks.await(Application.getSharedInstance().getPlacesClient()
                    .fetchPlace(FetchPlaceRequest.builder(mPlaceId, fields).build())).getPlace();
        } catch (ExecutionException e) {
            // A failed lookup posts nothing, so the receiver gets no event.
            Log.e(TAG, "Place not found: " + mPlaceId, e);
            return;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so the calling executor still
            // sees it.
            Thread.currentThread().interrupt();
            return;
        }
        // A filter result's name overrides the address line. The full address is always kept as
        // the international alias.
        Address address = new Address(place.getLatLng().latitude, place.getLatLng().longitude, place.getId(),
                mName != null ? mName : place.getAddress());
        address.setInternationalAlias(place.getAddress());
        if (mIsAirport) {
            address.setPoiCode(AIRPORT_CODE);
        }
        OrderAddressEvent event = new OrderAddressEvent(address);
        event.setPickup(mIsPickup);
        EventBus.getDefault().post(event);
    }
}
