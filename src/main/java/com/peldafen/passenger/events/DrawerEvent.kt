package com.peldafen.passenger.events

/**
 * Asks the main activity to open (true) or close the navigation drawer.
 */
class DrawerEvent(@JvmField val mOpenDrawer: Boolean)
