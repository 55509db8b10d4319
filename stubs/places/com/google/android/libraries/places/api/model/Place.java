// Stand-in for the Google Places SDK's Place: the details of one place from the place service.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One place. A field that was not asked for in the request is null.
 */
public final class Place {

    /**
     * The details a fetch can ask for.
     */
    public enum Field {
        /**
         * Only five here; the SDK's Place.Field lists many more.
         */
        ID, NAME, ADDRESS, LAT_LNG, TYPES
    }

    /**
     * Kinds of place; every kind without its own constant is OTHER.
     */
    public enum Type {
        /**
         * Only two here; the SDK's Place.Type names many more kinds.
         */
        AIRPORT, OTHER
    }

    private final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;
    private final List<Type> mTypes;

    /**
     * Made by the PlacesClient from the service's answer.
     */
    public Place(String id, String name, String address, LatLng latLng, List<Type> types) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
        mTypes = types;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public List<Type> getTypes() {
        return mTypes;
    }
}
