package com.peldafen.passenger.fragments

import android.view.View
import com.peldafen.passenger.events.DrawerEvent
import org.greenrobot.eventbus.EventBus

/**
 * The menu button of a full-screen fragment: opens the navigation drawer.
 */
object MenuButtonClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // DrawerEvent(true) asks for the drawer to open, so the click needs no reference to the
        // activity.
        EventBus.getDefault().post(DrawerEvent(true))
    }
}
