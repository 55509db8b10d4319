/*
 * Handles the backend's reply to a Google sign-in. It is given the login fragment and the finished
 * sign-in Task. On success it caches the user in SnappyDB, saves the current-user id and the
 * session id as prefs, and then either closes the app for a blocked user or fetches the company,
 * syncs the device language and routes to MainActivity or phone validation. A 401 failure offers
 * registration instead, taking the name, email, id and ID token from the Google account in the
 * Task. The success path takes the same steps as the Facebook Graph callback.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.gson.JsonObject
import com.snappydb.SnappydbException
import com.peldafen.passenger.MainActivity
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseActivity
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.events.NavigationEvent
import com.peldafen.passenger.managers.NavigationManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.util.Locale

/**
 * The Task is read only when the register button is pressed, and its result is cast to
 * GoogleSignInAccount. The fragment supplies the loader, dialogs, strings and navigation.
 */
internal class SignInResultCallback(private val fragment: LoginFragment, private val result: Task<*>) :
    Callback {
    /**
     * The IOException message is parsed as APIError JSON. Every dialog below is built in a
     * Runnable posted to the main thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        val apiError = Utils.fromJson(
            e.message, APIError::class.java
        )
        BackgroundExecutor.executeOnMainThread(Runnable {

            if (apiError != null) {
                // Only status 401 opens the register dialog. Another status, or a null status,
                // shows nothing.
                if (apiError.statusCode != null && 401 == apiError.statusCode) {
                    val alert = AlertDialog.Builder(fragment.activity)
                    alert.setMessage(fragment.getString("error_no_account"))
                        .setPositiveButton(
                            fragment.getString("button_register"),
                            DialogInterface.OnClickListener { dialogInterface, i ->
                                val acct = result.result as GoogleSignInAccount

                                // The account fills the same name and email keys the Facebook path
                                // uses, plus the Google id, the ID token and a Google login flag.
                                val bundle = Bundle()
                                bundle.putString(
                                    fragment.getString(R.string.bundle_first_name),
                                    acct!!.givenName
                                )
                                bundle.putString(
                                    fragment.getString(R.string.bundle_last_name),
                                    acct.familyName
                                )
                                bundle.putString(
                                    fragment.getString(R.string.bundle_email),
                                    acct.email
                                )
                                bundle.putString(
                                    fragment.getString(R.string.bundle_google_id),
                                    acct.id
                                )
                                bundle.putString(
                                    fragment.getString(R.string.bundle_google_token),
                                    acct.idToken
                                )
                                bundle.putBoolean(
                                    fragment.getString(R.string.bundle_google_login),
                                    true
                                )
                                // Sticky posting lets a navigation subscriber that registers later
                                // still receive the validate fragment replacement.
                                EventBus.getDefault().postSticky(
                                    NavigationEvent(
                                        NavigationType.REPLACEFRAGMENT,
                                        R.string.nav_validate_fragment,
                                        R.id.container,
                                        fragment.animlist,
                                        true,
                                        bundle
                                    )
                                )
                            })
                        .setNegativeButton(
                            fragment.getString("button_cancel"),
                            null
                        )
                    alert.show()
                }
            } else {
                // Without a parsed error, the host activity is cast to BaseActivity. A dialog is
                // shown only when it reports being offline.
                val activity = fragment.activity as BaseActivity

                if (!activity.isOnline) {
                    val alert = AlertDialog.Builder(fragment.activity)
                    alert.setMessage(fragment.getString("error_no_connection"))
                        .setNeutralButton(android.R.string.ok, null)
                    alert.show()
                }

            }
        })
    }

    /**
     * The body must be a JSON object with a "user" object and a string "id". The id becomes the
     * stored access token.
     */
    override fun onResponse(call: Call, response: Response) {
        val res = Utils.fromJson(
            response.body!!.string(),
            JsonObject::class.java
        )!!
        val user =
            Utils.fromJson(res.get("user").toString(), User::class.java)!!
        // If SnappyDB throws, the current-user pref is skipped, but the access token below is
        // still saved.
        try {
            Application.snappyDB.put(user.id, user)
            Application.setPrefString(R.string.shared_pref_current_user_id, user.id)
        } catch (e: SnappydbException) {
            e.printStackTrace()
        }
        Application.setPrefString(
            R.string.property_access_token,
            res.get("id").asString
        )


        // A blocked user never reaches the company fetch, the language patch or navigation; the
        // loader is hidden before the blocked dialog.
        if (!user.isBlocked) {
            Log.d("LoginFragment", "onSuccess: backend login ")
            fragment.hideLoader("loading")
            // Fetches users/{id}/company. SignInCompanyCallback deals with the reply.
            Backend.getDefault()
                .get("users", user.id, "company", SignInCompanyCallback())
            // Patches the server language only when the device language is non-empty and differs,
            // ignoring case. For example, device "de" against stored "DE" sends no patch, while
            // "de" against "EN" sends "DE". In that case navigation waits for the patch response,
            // and if the patch fails its error is shown instead.
            val lang = Locale.getDefault().language
            // A null stored language also counts as different, so the patch is sent.
            if (lang.isNotEmpty() && !lang.equals(
                    user.language,
                    ignoreCase = true
                )
            ) {
                // Only the language is set on this fresh User.
                val userObject = User()
                userObject.language = lang.uppercase()


                // The patch targets the user manager's current user id, not the user.id from this
                // response.
                Backend.getDefault()
                    .patch(
                        "users",
                        userObject,
                        Backend.getDefault().userManager.currentUserId,
                        object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                val apiError = Utils.fromJson(e.message, APIError::class.java)
                                BackgroundExecutor.executeOnMainThread(Runnable {
                                    // Shows the parsed API error first. It falls back to the
                                    // exception when parsing gave null or showError(apiError)
                                    // returned null.
                                    if (apiError == null || fragment.showError(apiError) == null) fragment.showError(e)
                                })
                            }

                            override fun onResponse(call: Call, response: Response) {

                                // The patched user replaces the cached copy. Its isPhoneVerified
                                // picks the route.
                                val user = Utils.fromJson(
                                    response.body!!.string(),
                                    User::class.java
                                )!!
                                try {
                                    Application.snappyDB.put(user.id, user)
                                } catch (e: SnappydbException) {
                                    e.printStackTrace()
                                }
                                if (user.isPhoneVerified) { // Open MainActivity
                                    // CLEAR_TOP with NEW_TASK starts MainActivity. Finishing the
                                    // host activity removes the login screen from the back stack.
                                    val intent = Intent(fragment.context, MainActivity::class.java)
                                    intent.addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                Intent.FLAG_ACTIVITY_NEW_TASK
                                    )
                                    fragment.startActivity(intent)
                                    fragment.requireActivity().finish()
                                } else {
                                    // An unverified phone sends the number and a verify-only flag
                                    // to the phone validation fragment.
                                    val bundle = Bundle()
                                    bundle.putString(
                                        fragment.getString(R.string.bundle_phone_number),
                                        user.phoneNumber
                                    )
                                    bundle.putBoolean(
                                        fragment.getString(R.string.bundle_phone_verify_only),
                                        true
                                    )
                                    // Registers the navigation manager on the bus only when no
                                    // NavigationEvent subscriber exists yet.
                                    if (!EventBus.getDefault()
                                            .hasSubscriberForEvent(NavigationEvent::class.java)
                                    ) {
                                        NavigationManager.getinstance(fragment.activity)
                                            .registerEB()
                                    }
                                    EventBus.getDefault().postSticky(
                                        NavigationEvent(
                                            NavigationType.REPLACEFRAGMENT,
                                            R.string.nav_validate_phone_fragment,
                                            R.id.container,
                                            fragment.animlist,
                                            true,
                                            bundle
                                        )
                                    )
                                }
                            }
                        })
            } else if (user.isPhoneVerified) { // Open MainActivity
                // Same route as after a patch, taken when the language already matches.
                val intent = Intent(fragment.context, MainActivity::class.java)
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                )
                fragment.startActivity(intent)
                fragment.requireActivity().finish()

            } else {
                // Same phone validation route, built from the login response's user, with its own
                // subscriber check.
                val bundle = Bundle()
                bundle.putString(
                    fragment.getString(R.string.bundle_phone_number),
                    user.phoneNumber
                )
                bundle.putBoolean(
                    fragment.getString(R.string.bundle_phone_verify_only),
                    true
                )
                if (!EventBus.getDefault()
                        .hasSubscriberForEvent(NavigationEvent::class.java)
                ) {
                    NavigationManager.getinstance(fragment.activity)
                        .registerEB()
                }
                EventBus.getDefault().postSticky(
                    NavigationEvent(
                        NavigationType.REPLACEFRAGMENT,
                        R.string.nav_validate_phone_fragment,
                        R.id.container,
                        fragment.animlist,
                        true,
                        bundle
                    )
                )
            }
        } else {
            // A blocked user gets no navigation. The loader is removed, and closing the app is
            // posted to the main thread.
            fragment.hideLoader("loading")
            BackgroundExecutor.executeOnMainThread(Runnable { fragment.closeAppBlocked() })
        }

    }

}
