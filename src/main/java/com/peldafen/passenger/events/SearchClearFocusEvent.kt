package com.peldafen.passenger.events

/**
 * Asks the address search field to drop its focus and hide the keyboard.
 */
class SearchClearFocusEvent
