package com.peldafen.passenger.data.models;

/**
 * The car driving a ride: its make, licence plate and last known position.
 */
public class Vehicle extends Model {
    /**
     * Read-only: Gson fills these fields from the ride's JSON.
     */
    private String brand;
    private POI.LatLng gps;
    private String licensePlate;

    public String getBrand() {
        return brand;
    }

    public POI.LatLng getGps() {
        return gps;
    }

    public String getLicensePlate() {
        return licensePlate;
    }
}
