package com.peldafen.passenger.events

import com.peldafen.passenger.data.models.Driver
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.data.models.Vehicle

/**
 * The latest data of the active ride, with its driver and vehicle.
 */
class RideDataEvent(val ride: Ride?, val driver: Driver?, val vehicle: Vehicle?)
