/*
 * Holds a user and a list of rides; it adds no save override, so Model's empty save applies.
 */
package com.peldafen.passenger.data.models;

import java.util.ArrayList;

public class Quote extends Model {
    ArrayList<Ride> rides;
    User user;

    public ArrayList<Ride> getRides() {
        return rides;
    }

    public User getUser() {
        return user;
    }

    public void setRides(ArrayList<Ride> rides) {
        this.rides = rides;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
