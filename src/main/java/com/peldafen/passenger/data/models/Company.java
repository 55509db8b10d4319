package com.peldafen.passenger.data.models;

/**
 * The taxi company the user belongs to, as stored in the company preference.
 */
public class Company extends Model {
    /**
     * Read-only: Gson fills these fields from the backend's JSON.
     */
    private String name;
    private String phoneNumber;

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
