package com.peldafen.passenger.data.models;

import java.util.ArrayList;

/**
 * A place search result: its place id, name and place types (e.g. "AIRPORT").
 */
public class FilterPlace extends Model {
    private String name;
    private String placeId;
    private ArrayList<String> types;

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public ArrayList<String> getTypes() {
        return types;
    }
}
