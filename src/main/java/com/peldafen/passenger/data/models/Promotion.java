package com.peldafen.passenger.data.models;

/**
 * A promotion offered to the user; booking with it applies its coupon code.
 */
public class Promotion extends Model {
    /**
     * Read-only: Gson fills these fields from the backend's JSON.
     */
    private String coupon;
    private String title;
    private String description;

    public String getCoupon() {
        return coupon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
