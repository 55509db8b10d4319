package com.peldafen.passenger.events

/**
 * Tells the map how to show the nearby taxis: not draw them (dontDraw), remove those shown
 * (removetaxis), or, with neither, draw them and keep them up to date.
 */
class EventMapTaxiSettings @JvmOverloads constructor(private val mRemoveTaxis: Boolean = false) {
    /**
     * Defaults to false, so taxis are drawn unless setDontDraw(true) is called.
     */
    private var mDontDraw = false

    fun setDontDraw(dontDraw: Boolean) {
        mDontDraw = dontDraw
    }

    fun dontDraw(): Boolean = mDontDraw

    fun removetaxis(): Boolean = mRemoveTaxis
}
