/*
 * Handles a failed Google login for SignInCallback, using its fragment and the Google sign-in
 * task. Nothing happens when no error is given. Otherwise the loader is hidden; status 401 offers
 * registration, where the button builds a bundle from the Google account's name, email, id and
 * token and posts a sticky navigation event toward the validate fragment, and cancel signs out of
 * Google. Any other status shows a message only when the host activity is offline.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle

import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseActivity
import com.peldafen.passenger.data.models.APIError

internal class SignInFailureAction (private val callback: SignInCallback, private val error:APIError?):Runnable{

    override fun run(){
        if(error != null){
            callback.fragment.hideLoader("loading")
            // A 401 status is treated as the Google account having no account here, so
            // registration is offered.
            if(error!!.getStatusCode() != null && error!!.getStatusCode()?.toInt() == 401){
                val dialog = AlertDialog.Builder(callback.fragment.activity)
                    .setMessage(callback.fragment.getString("error_no_account"))
                    .setPositiveButton(callback.fragment.getString("button_register"),
                        DialogInterface.OnClickListener { dialog, _ ->
                            var names = callback.task.getResult()!!.displayName?.split(Regex(" ")) ?: emptyList()
                            var bundle = Bundle()

                            // For "Ann Marie Smith" the list has three parts: first name "Ann",
                            // then the loop runs x = 2..3 and writes names[1] and then names[2],
                            // leaving last name "Smith" and dropping the middle part.
                            bundle.putString(callback.fragment.getString(R.string.bundle_first_name),names.getOrNull(0))
                            if(names.size>2){
                                // Every later part overwrites the last name, so the final word remains
                                for (x in 2 ..names.size){
                                    bundle.putString(callback.fragment.getString(R.string.bundle_last_name),names[x-1])
                                }
                            } else {
                                // A single-word name stores only the first name.
                                if(names.size == 2) {
                                    bundle.putString(callback.fragment.getString(R.string.bundle_last_name),names[1])
                                }
                            }
                            bundle.putString(callback.fragment.getString(R.string.bundle_email),callback.task.getResult()!!.email)
                            bundle.putString(callback.fragment.getString(R.string.bundle_google_id),callback.task.getResult()!!.id)
                            bundle.putString(callback.fragment.getString(R.string.bundle_google_token),callback.task.getResult()!!.idToken)
                            bundle.putBoolean(callback.fragment.getString(R.string.bundle_google_login),true)

                            // The navigation manager is registered only if nothing subscribes to
                            // NavigationEvent yet, so the event is not handled twice.
                            if (!org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(com.peldafen.passenger.events.NavigationEvent::class.java)) {
                                com.peldafen.passenger.managers.NavigationManager.getinstance(callback.fragment.activity).registerEB()
                            }
                            // Posted sticky, so a subscriber that registers after the post still
                            // receives it; the container is replaced using the fragment's
                            // animation list and the bundle built above.
                            org.greenrobot.eventbus.EventBus.getDefault().postSticky(
                                com.peldafen.passenger.events.NavigationEvent(
                                    com.peldafen.passenger.data.NavigationType.REPLACEFRAGMENT,
                                    com.peldafen.passenger.R.string.nav_validate_fragment,
                                    com.peldafen.passenger.R.id.container,
                                    callback.fragment.animlist,
                                    true,
                                    bundle
                                )
                            )
                        })
                    .setNegativeButton(callback.fragment.getString("button_cancel"),
                        DialogInterface.OnClickListener { dialog, _ ->
                            callback.fragment.googleSignInClient?.signOut()
                        })
                    .show()
            } else {
                // For non-401 errors the only feedback is the offline dialog; online failures just
                // end with the loader hidden. The cast assumes a BaseActivity host.
                if(!(callback.fragment.activity as BaseActivity).isOnline){
                    val builder = AlertDialog.Builder(callback.fragment.activity)
                    builder.setMessage(callback.fragment.getString("error_no_connection"))
                        .setNeutralButton(callback.fragment.getString("ok"), null).show()
                }
            }
        }
    }
}
