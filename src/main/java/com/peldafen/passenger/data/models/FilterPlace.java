package com.peldafen.passenger.data.models;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

/**
 * A place search result: its place id, name and place types.
 */
public class FilterPlace extends Model {
    private String name;
    private String placeId;
    /**
     * Gson maps each type name to the Place.Type constant of that name.
     */
    private List<Place.Type> types;

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Place.Type> getTypes() {
        return types;
    }
}
