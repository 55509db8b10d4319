package com.peldafen.passenger.events

import com.peldafen.passenger.data.models.Address

/**
 * An edited pickup (isPickUp) or destination address for the trip summary.
 */
class EventAddressEdit(val address: Address?, val isPickUp: Boolean)
