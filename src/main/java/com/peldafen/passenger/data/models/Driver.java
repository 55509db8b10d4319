/*
 * Holds the driver's first and last name as parsed from a ride's JSON.
 */
package com.peldafen.passenger.data.models;

/**
 * The driver of a ride.
 */
public class Driver extends Model {
    private String fname;
    private String lname;

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }
}
