package com.peldafen.passenger.events

/**
 * The toolbar's cancel button was pressed.
 */
class CancelEvent
