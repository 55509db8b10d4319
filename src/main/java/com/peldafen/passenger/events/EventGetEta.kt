package com.peldafen.passenger.events

/**
 * Asks the order screen for the time a taxi needs to reach this position.
 */
class EventGetEta(val latitude: Double, val longitude: Double)
