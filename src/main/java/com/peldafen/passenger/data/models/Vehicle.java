package com.peldafen.passenger.data.models;

/**
 * The car driving a ride, with its last known position.
 */
public class Vehicle extends Model {
    private POI.LatLng gps;

    public POI.LatLng getGps() {
        return gps;
    }
}
