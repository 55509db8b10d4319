/*
 * Point of interest with code, type, name, description, address, a GPS position and a distance.
 * compareTo orders by distance, so sorting puts smaller distances first. The nested LatLng accepts
 * either "latitude"/"longitude" or "lat"/"lng" keys when Gson parses it, and can also be built
 * from a map holding numbers or numeric strings.
 */
package com.peldafen.passenger.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class POI extends Model implements Comparable<POI> {
    String code;
    String type;
    String name;
    String description;
    Address address;
    LatLng gps;
    float distance;

    public Address getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public float getDistance() {
        return distance;
    }

    public LatLng getGps() {
        return gps;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * A null map clears the position; otherwise LatLng parses the map.
     */
    public void setGps(HashMap<String, Object> gps) {
        if (gps != null) {
            this.gps = new LatLng(gps);
        } else {
            this.gps = null;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int compareTo(POI poi) {
        // Float.compare gives a consistent total order, NaN included, so sorting a list of POIs
        // never sees contradictory results.
        return Float.compare(distance, poi.getDistance());
    }

    public static class LatLng implements Serializable {
        @SerializedName(alternate = "lat", value = "latitude")
        float latitude;
        @SerializedName(alternate = "lng", value = "longitude")
        float longitude;

        public LatLng() {

        }

        /**
         * Stored as float, so the double returned carries only float precision.
         */
        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = Float.valueOf(latitude);
        }

        public void setLongitude(String longitude) {
            this.longitude = Float.valueOf(longitude);
        }

        public LatLng(HashMap<String, Object> latLng) {
            if (latLng != null) {
                // Only the latitude value's type is checked: a Double means both values are read
                // as numbers, anything else means both are cast to String and parsed, so both keys
                // must be present and of the same kind.
                if (latLng.get("latitude") instanceof Double) {
                    setLatitude(((Number) latLng.get("latitude")).floatValue());
                    setLongitude(((Number) latLng.get("longitude")).floatValue());
                } else {
                    setLatitude((String) latLng.get("latitude"));
                    setLongitude((String) latLng.get("longitude"));
                }
            }
        }

        public void setLatitude(Float latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(Float longitude) {
            this.longitude = longitude;
        }
    }

}
