package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.Address;

/**
 * A chosen address for the order: a geocoder result (mAddress) or an address model
 * (mAddressModel), and the side it is for (isPickup; null leaves the choice to the receiver).
 */
public class OrderAddressEvent {
    /**
     * Each constructor sets one of the two addresses and leaves the other null. isPickup stays
     * null until setPickup is called.
     */
    public android.location.Address mAddress;
    public Address mAddressModel;
    public Boolean isPickup;

    public OrderAddressEvent(android.location.Address address) {
        mAddress = address;
    }

    public OrderAddressEvent(Address addressModel) {
        mAddressModel = addressModel;
    }

    public Boolean getPickup() {
        return isPickup;
    }

    public void setPickup(Boolean pickup) {
        isPickup = pickup;
    }
}
