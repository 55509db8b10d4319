package com.peldafen.passenger.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Company

/**
 * Opens the dialer with the phone number of the company stored at login; does nothing while no
 * company is stored.
 */
object CallClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The company is read on every click, so a company stored after this listener was created
        // is still used. An empty preference means none is stored.
        val company = Utils.fromJson(Application.getPrefString(R.string.shared_pref_company, ""), Company::class.java)
        val phoneNumber = company?.phoneNumber ?: return
        // ACTION_DIAL only opens the dialer with the number filled in. It does not place the call,
        // so no CALL_PHONE permission is needed.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        // The activity is started from the application context, which is not an activity, so
        // Android requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Application.getSharedInstance().startActivity(intent)
    }
}
