package com.peldafen.passenger.data.models;

/**
 * A company that drives a vehicle type.
 */
public class Supplier extends Model {
    private String companyId;

    /**
     * Returns this class's own companyId field, which Gson fills.
     */
    @Override
    public String getCompanyId() {
        return companyId;
    }
}
