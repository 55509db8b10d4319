/*
 * Turns the Graph profile from a Facebook login into a backend login. The Graph id and the login's
 * access token go to the user manager's Facebook login. On success the returned user is cached in
 * SnappyDB, its id and the session id are saved as prefs, and the flow either closes the app for a
 * blocked user or moves on to MainActivity or phone validation. A backend 401 instead offers to
 * register, and carries the Graph name, email, id and token on to the validate screen. Each step
 * takes its loader, dialogs, strings and navigation from the fragment held by the enclosing
 * FacebookLoginCallback.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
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
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * Keeps the outer callback only to reach its fragment. It keeps the LoginResult only for its
 * access token, which is sent to the backend and later put in the register bundle.
 */
internal class FacebookGraphCallback(private val outer: FacebookLoginCallback, private val loginResult: LoginResult?) :
        GraphRequest.GraphJSONObjectCallback {
    /**
     * Runs once for each Graph request. On the success side it shows a loader that each backend
     * callback branch below hides again. On the error side it only shows a dialog.
     */
    override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse) {
        // On a Graph error the SDK passes no object; the backend is never called and the loader
        // is not shown.
        if (response.error == null) {
            // A Graph object without an id key gives an empty id rather than null. fbId is null
            // only when the object itself is null.
            val fbId = jsonObject?.optString("id")
            // The key names the loader, so every branch below must pass the same key to hideLoader
            // to remove it.
            outer.fragment.showLoader("loading")
            // Sends the Graph id together with the Facebook access token. The anonymous Callback
            // decides every following step from the backend's answer.
            Backend.getDefault().userManager.loginFacebook(
                fbId,
                loginResult?.accessToken?.token!!,
                object : Callback {

                    // The IOException message is read as APIError JSON. A result of null is taken
                    // as a possible connection problem rather than an account problem.
                    override fun onFailure(call: Call, e: IOException) {
                        val apiError = Utils.fromJson(
                            e.message, APIError::class.java
                        )
                        // The loader is hidden first, and all dialogs for this failure are built
                        // inside this Runnable on the main thread.
                        BackgroundExecutor.executeOnMainThread(object : Runnable {
                            override fun run() {
                                outer.fragment.hideLoader("loading")
                                if (apiError != null) {
                                    // Only status 401 is treated as a missing account. Any other
                                    // parsed status, or a null status, hides the loader and shows
                                    // nothing.
                                    if (apiError.statusCode != null && 401 == apiError.statusCode) {
                                        // The dialog offers registration. The cancel button has no
                                        // listener, so it only dismisses.
                                        val alert = AlertDialog.Builder(outer.fragment.activity)
                                        alert.setMessage(outer.fragment.getString("error_no_account"))
                                            .setPositiveButton(
                                                outer.fragment.getString("button_register"),
                                                object : DialogInterface.OnClickListener {
                                                    // Builds the register bundle from the Graph profile
                                                    // and the Facebook token. It then asks for the
                                                    // validate fragment to replace the container.
                                                    override fun onClick(
                                                        dialogInterface: DialogInterface,
                                                        i: Int
                                                    ) {
                                                        // Splits the Graph "name" on single spaces. The
                                                        // first part becomes the first name. With three or
                                                        // more parts the loop writes bundle_last_name again
                                                        // and again, so only the last part remains. For
                                                        // example, "Ana Maria Lopez" gives first "Ana" and
                                                        // last "Lopez". A one-word name has no last name.
                                                        val names =
                                                            jsonObject?.optString("name").orEmpty().split(" ".toRegex()).toTypedArray()
                                                        val bundle = Bundle()
                                                        bundle.putString(
                                                            outer.fragment.getString(R.string.bundle_first_name),
                                                            names[0]
                                                        )
                                                        if (names.size > 2) {
                                                            for (x in 2..names.size) {
                                                                bundle.putString(
                                                                    outer.fragment.getString(R.string.bundle_last_name),
                                                                    names[x - 1]
                                                                )
                                                            }
                                                        } else {
                                                            // With exactly two parts the second part is the last
                                                            // name. With one part, getOrNull gives null and the
                                                            // key is stored with a null value.
                                                            bundle.putString(
                                                                outer.fragment.getString(R.string.bundle_last_name),
                                                                names.getOrNull(1)
                                                            )

                                                        }
                                                        bundle.putString(
                                                            outer.fragment.getString(R.string.bundle_email),
                                                            jsonObject?.optString("email")
                                                        )
                                                        bundle.putString(
                                                            outer.fragment.getString(R.string.bundle_facebook_id),
                                                            jsonObject?.optString("id")
                                                        )
                                                        // The token is read from the LoginResult again here,
                                                        // at click time, rather than taken from the earlier
                                                        // backend request.
                                                        bundle.putString(
                                                            outer.fragment.getString(R.string.bundle_facebook_token),
                                                            loginResult!!.accessToken.token
                                                        )
                                                        // This true flag, next to the Facebook id and token,
                                                        // marks the bundle as coming from a Facebook login.
                                                        bundle.putBoolean(
                                                            outer.fragment.getString(R.string.bundle_facebook_login),
                                                            true
                                                        )
                                                        // Sticky posting keeps the event on the bus, so a
                                                        // navigation subscriber that registers after this
                                                        // call still receives it.
                                                        EventBus.getDefault().postSticky(
                                                            NavigationEvent(
                                                                NavigationType.REPLACEFRAGMENT,
                                                                R.string.nav_validate_fragment,
                                                                R.id.container,
                                                                outer.fragment.animlist,
                                                                true,
                                                                bundle
                                                            )
                                                        )
                                                    }
                                                })
                                            .setNegativeButton(
                                                outer.fragment.getString("button_cancel"),
                                                null
                                            )
                                        alert.show()
                                    }
                                } else {
                                    // No parsed API error. The host activity is cast to
                                    // BaseActivity, and a dialog appears only when it reports
                                    // being offline. When online, the failure shows nothing.
                                    val activity = outer.fragment.activity as BaseActivity

                                    if (!activity.isOnline) {
                                        val alert = AlertDialog.Builder(outer.fragment.activity)
                                        alert.setMessage(outer.fragment.getString("error_no_connection"))
                                            .setNeutralButton(android.R.string.ok, null)
                                        alert.show()
                                    }

                                }
                            }
                        })
                    }


                    // The body must be a JSON object with a "user" object and a string "id". The
                    // id is what becomes the stored access token below.
                    override fun onResponse(call: Call, response: Response) {
                        val res = Utils.fromJson(
                            response.body!!.string(),
                            JsonObject::class.java
                        )!!
                        // The "user" element is turned back into JSON text and parsed into the
                        // User model.
                        val user =
                            Utils.fromJson(res.get("user").toString(), User::class.java)!!
                        // Caches the user under its own id, then marks it as current. If SnappyDB
                        // throws, the current-user pref is not written, and login still carries on
                        // after the printed trace.
                        try {
                            Application.snappyDB.put(user.id, user)
                            Application.setPrefString(R.string.shared_pref_current_user_id, user.id)
                        } catch (e: SnappydbException) {
                            e.printStackTrace()
                        }
                        // Stored outside the try, so the session id is saved even when caching the
                        // user failed.
                        Application.setPrefString(
                            R.string.property_access_token,
                            res.get("id").asString
                        )

                        // A blocked user skips the company fetch, the language patch and
                        // navigation; the loader is hidden and the app closes.
                        if (!user.isBlocked) {
                            Log.d("LoginFragment", "onSuccess: backend login ")
                            outer.fragment.hideLoader("loading")
                            // The company response body is stored as a raw string pref. A failed
                            // fetch does nothing, so any company value stored earlier stays in
                            // place.
                            Backend.getDefault().get(
                                "users",
                                user.id, "company", object : Callback {
                                    override fun onFailure(call: Call, e: IOException) {}

                                    override fun onResponse(call: Call, response: Response) {
                                        Application.setPrefString(
                                            R.string.shared_pref_company,
                                            response.body!!.string()
                                        )
                                    }
                                })
                            // A language patch is sent only when the device language is non-empty
                            // and differs ignoring case, as in SignInResultCallback. Navigation
                            // then depends on the patch succeeding; a failed patch shows its error.
                            val lang = Locale.getDefault().language
                            // If user.language is null, the comparison is false and a patch is
                            // sent. For example, device "pt" against a null language sends "PT".
                            if (lang.isNotEmpty() && !lang.equals(
                                    user.language,
                                    ignoreCase = true
                                )
                            ) {
                                // A fresh User with only the language set, upper-cased here, so
                                // "fr" goes out as "FR".
                                val userObject = User()
                                userObject.language = lang.uppercase()


                                // The patch targets the user manager's current user id, not the
                                // user.id from the login response.
                                Backend.getDefault()
                                    .patch(
                                        "users",
                                        userObject,
                                        Backend.getDefault().userManager.currentUserId,
                                        object : Callback {
                                            override fun onFailure(call: Call, e: IOException) {
                                                val apiError = Utils.fromJson(e.message, APIError::class.java)
                                                BackgroundExecutor.executeOnMainThread(Runnable {
                                                    // Shows the parsed API error first. The plain
                                                    // exception is shown when the message did not parse
                                                    // or showError(apiError) returned null.
                                                    if (apiError == null || outer.fragment.showError(apiError) == null) outer.fragment.showError(e)
                                                })
                                            }

                                            override fun onResponse(call: Call, response: Response) {

                                                // The patched user replaces the cached copy. Its own
                                                // isPhoneVerified, not the one from the login
                                                // response, decides the route.
                                                val user = Utils.fromJson(
                                                    response.body!!.string(),
                                                    User::class.java
                                                )!!
                                                try {
                                                    Application.snappyDB.put(user.id, user)
                                                } catch (e: SnappydbException) {
                                                    e.printStackTrace()
                                                }
                                                // A verified phone leads straight into the app.
                                                if (user.isPhoneVerified) { // Open MainActivity
                                                    // CLEAR_TOP with NEW_TASK starts MainActivity, and
                                                    // finishing the host activity keeps Back from
                                                    // returning to the login screen.
                                                    val intent = Intent(
                                                        outer.fragment.context,
                                                        MainActivity::class.java
                                                    )
                                                    intent.addFlags(
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                                Intent.FLAG_ACTIVITY_NEW_TASK
                                                    )
                                                    outer.fragment.startActivity(intent)
                                                    outer.fragment.requireActivity().finish()
                                                } else {
                                                    // An unverified phone sends the stored number and a
                                                    // verify-only flag to the phone validation fragment.
                                                    val bundle = Bundle()
                                                    bundle.putString(
                                                        outer.fragment.getString(R.string.bundle_phone_number),
                                                        user.phoneNumber
                                                    )
                                                    bundle.putBoolean(
                                                        outer.fragment.getString(R.string.bundle_phone_verify_only),
                                                        true
                                                    )
                                                    // Makes sure a NavigationEvent subscriber exists
                                                    // before posting. Registration is skipped when one
                                                    // is already present.
                                                    if (!EventBus.getDefault()
                                                            .hasSubscriberForEvent(NavigationEvent::class.java)
                                                    ) {
                                                        NavigationManager.getinstance(outer.fragment.activity)
                                                            .registerEB()
                                                    }

                                                    // Sticky, like the register event, so the subscriber
                                                    // registered just above still gets it.
                                                    EventBus.getDefault().postSticky(
                                                        NavigationEvent(
                                                            NavigationType.REPLACEFRAGMENT,
                                                            R.string.nav_validate_phone_fragment,
                                                            R.id.container,
                                                            outer.fragment.animlist,
                                                            true,
                                                            bundle
                                                        )
                                                    )
                                                }
                                            }
                                        })
                            } else if (user.isPhoneVerified) { // Open MainActivity
                                // Same route as after a patch. It is taken when the language
                                // already matches, using the login response's user.
                                val intent = Intent(outer.fragment.context, MainActivity::class.java)
                                intent.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                                outer.fragment.startActivity(intent)
                                outer.fragment.requireActivity().finish()

                            } else {
                                // The unverified-phone route without a patch. It is built from the
                                // login response's user.
                                val bundle = Bundle()
                                bundle.putString(
                                    outer.fragment.getString(R.string.bundle_phone_number),
                                    user.phoneNumber
                                )
                                bundle.putBoolean(
                                    outer.fragment.getString(R.string.bundle_phone_verify_only),
                                    true
                                )
                                // The same subscriber check as in the patch branch, needed because
                                // this path never passes through it.
                                if (!EventBus.getDefault()
                                        .hasSubscriberForEvent(NavigationEvent::class.java)
                                ) {
                                    NavigationManager.getinstance(outer.fragment.activity)
                                        .registerEB()
                                }

                                EventBus.getDefault().postSticky(
                                    NavigationEvent(
                                        NavigationType.REPLACEFRAGMENT,
                                        R.string.nav_validate_phone_fragment,
                                        R.id.container,
                                        outer.fragment.animlist,
                                        true,
                                        bundle
                                    )
                                )
                            }
                        } else {
                            // A blocked user gets no navigation. The loader is removed, and only
                            // closing the app is moved to the main thread.
                            outer.fragment.hideLoader("loading")
                            BackgroundExecutor.executeOnMainThread(Runnable { outer.fragment.closeAppBlocked() })
                        }

                    }
                })

        } else {
            // The Graph error's own message is shown as-is in a dialog with an OK button, and it
            // is logged.
            val builder: AlertDialog.Builder = AlertDialog.Builder(outer.fragment.activity)
            builder.setMessage(response.error.errorMessage)
                .setNeutralButton(android.R.string.ok, null).show()
            Log.d("LoginFragment", "onCompleted: error" + response.error)
        }
    }
}
