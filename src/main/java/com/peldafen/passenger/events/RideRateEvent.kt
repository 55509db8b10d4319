package com.peldafen.passenger.events

/**
 * The ride with this id has been rated.
 */
class RideRateEvent(val rideId: String?)
