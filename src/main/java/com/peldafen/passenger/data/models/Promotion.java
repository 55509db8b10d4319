package com.peldafen.passenger.data.models;

/**
 * A promotion offered to the user; booking with it applies its coupon code.
 */
public class Promotion extends Model {
    private String coupon;

    public String getCoupon() {
        return coupon;
    }
}
