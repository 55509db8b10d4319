package com.peldafen.passenger.fragments

import com.peldafen.passenger.data.GetPlace

/**
 * Resolves a Places prediction for the saved-place screen, marking airports, through GetPlace; the
 * address comes back as an OrderAddressEvent.
 */
internal class AirportCheckTask(placeId: String, isAirport: Boolean) : Runnable by GetPlace(placeId, isAirport)
