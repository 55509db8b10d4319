/*
 * Holds an optional address and a flag that marks it as the pickup.
 */
package com.peldafen.passenger.events

import com.peldafen.passenger.data.models.Address

class EventSavedPlace(var mAddressModel: Address? = null, var isPickup:Boolean = false)
