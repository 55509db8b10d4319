package com.peldafen.passenger.events

import com.peldafen.passenger.data.ToolbarMode

/**
 * Sets the toolbar's navigation icon and mode, or, with no icon (mIconResId 0), only shows or
 * hides its call button (mVisable).
 */
class ToolbarEvent {
    /**
     * The icon constructor always sets mVisable to false. The call-button constructor always sets
     * mIconResId to 0 and mMode to null.
     */
    @JvmField val mIconResId: Int
    @JvmField val mMode: ToolbarMode?
    @JvmField val mVisable: Boolean

    constructor(iconResId: Int, mode: ToolbarMode?) {
        mIconResId = iconResId
        mMode = mode
        mVisable = false
    }

    constructor(callVisible: Boolean) {
        mIconResId = 0
        mMode = null
        mVisable = callVisible
    }
}
