package com.peldafen.passenger.events

/**
 * Back was pressed during ordering; mDidBack tells whether the sender has already handled it.
 */
class OrderBackEvent(@JvmField val mDidBack: Boolean)
