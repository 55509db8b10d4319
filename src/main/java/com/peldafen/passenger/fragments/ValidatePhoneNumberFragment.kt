/*
 * Screen where the user types the SMS code sent to their phone, either to log in with a phone
 * number or only to verify the number of an existing account. onCreate reads the phone number,
 * request id and verify-only flag from the arguments, and onViewCreated wires the code field. Once
 * the code reaches the configured length, the watcher disables the field and calls
 * phoneNumberLogin or verifyPhone. Those send the code through Backend, store the returned user in
 * snappyDB and the shared preferences, re-enable the field on failure, and move on by posting
 * sticky NavigationEvents to EventBus. The fragment receives CancelEvent only between onResume and
 * onPause.
 */
package com.peldafen.passenger.fragments

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.gson.JsonObject
import com.snappydb.SnappydbException
import com.peldafen.passenger.LoginActivity
import com.peldafen.passenger.MainActivity
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.ToolbarMode
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.events.CancelEvent
import com.peldafen.passenger.events.NavigationEvent
import com.peldafen.passenger.views.MenuToolbar

import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ValidatePhoneNumberFragment : BaseFragment() {
    // Constants
    companion object {
        private const val TAG = "ValidatePhoneNumber"

        @JvmStatic
        fun getInstance(): ValidatePhoneNumberFragment = ValidatePhoneNumberFragment()
    }

    // Members
    var currentUser: User? = null
    /**
     * Number being validated; onCreate replaces the argument value with the current user's stored
     * number whenever that number is non-null.
     */
    private var phoneNumber: String? = null
    /**
     * Request id from the arguments, sent with the login call and passed on to
     * RegisterUserFragment when the number is changed.
     */
    private var verifyRequestId: String? = null
    /**
     * When true, the code goes to verifyPhone even for phone-number accounts, and
     * onActivityCreated asks for a token right away.
     */
    var mVerifyOnly = false

    // Methods
    private fun phoneNumberLogin(verificationCode: String?) {
        // The password sent with the login is the SHA-1 hex digest of the phone number followed by
        // a fixed suffix.
        val messageDigest = MessageDigest.getInstance("SHA-1")
        val info = phoneNumber + "PHONE_LOGIN_SALT_PLACEHOLDER"
        val bytes: ByteArray = messageDigest.digest(info.toByteArray())
        // BigInteger with signum 1 reads the 20 digest bytes as unsigned, but toString(16) drops
        // leading zeros, so a digest starting with byte 0x0a gives 39 hex characters instead of
        // 40.
        val hex_password = BigInteger(1, bytes).toString(16)
        var padded_password = StringBuilder(hex_password)
        // Pads back to a fixed 40 characters: for 39 characters one zero is inserted at the front,
        // and for a digest starting with 0x00, two zeros.
        val paddingNeeded = 40 - padded_password.length
        for (i in 0 until paddingNeeded) {
            padded_password.insert(0, "0")
        }
        // A null phone number or request id is sent as an empty string; the verification code goes
        // through as given.
        Backend.getDefault().userManager.loginDefault(
            phoneNumber ?: "",
            padded_password.toString(),
            verifyRequestId ?: "",
            verificationCode,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The exception message is parsed as an APIError JSON body; if that gives
                    // null, the raw exception is shown.
                    val error: APIError? = Utils.fromJson(e.message, APIError::class.java)
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        hideLoader("loading")
                        if (error != null) {
                            // A wrong code gets its own dialog and the code field is re-enabled,
                            // since the text watcher disabled it when the code reached full
                            // length; any other API error goes to showError.
                            if (error.code == "PIN_VALIDATION_FAILED") {
                                val wrongCodeBuilder = AlertDialog.Builder(requireContext())
                                wrongCodeBuilder.setTitle(getString("error_title"))
                                wrongCodeBuilder.setMessage(getString("error_wrong_code"))
                                wrongCodeBuilder.setNeutralButton(getString("ok"), null)
                                wrongCodeBuilder.show()

                                requireView().findViewById<AppCompatEditText?>(R.id.validate_code)
                                ?.let {
                                    it.isEnabled = true
                                }
                            } else {
                                showError(error)
                            }
                        } else {
                            showError(e)
                        }
                    })
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // The body is read as an object whose "user" member holds the account and
                    // whose "id" member is stored as the access token; the non-null assertions
                    // throw if parsing yields null.
                    val data: JsonObject = Utils.fromJson(response.body!!.string(), JsonObject::class.java)!!
                    val user = Utils.fromJson(data["user"].toString(), User::class.java)!!
                    try {
                        // The user is cached in snappyDB under its id and recorded as the current
                        // user id; a snappyDB failure is only printed, and the login carries on.
                        Application.snappyDB.put(user.getId(), user)
                        Application.setPrefString(R.string.shared_pref_current_user_id, user.getId())
                    } catch (e: SnappydbException) {
                        e.printStackTrace()
                    }
                    val token = data["id"]
                    Application.setPrefString(R.string.property_access_token, token.asString)
                    hideLoader("loading")
                    // A blocked user gets no navigation, only the blocking dialog; every other
                    // path starts by fetching the company.
                    if (!user.isBlocked()) {
                        // The company fetch is not awaited: the raw body is stored in preferences
                        // when it arrives, a failure is ignored, and navigation below goes ahead
                        // without it.
                        Backend.getDefault().get(
                            "users",
                            user.getId(),
                            "company",
                            object : Callback {
                                @Throws(IOException::class)
                                override fun onResponse(call: Call, response: Response) {
                                    Application.setPrefString(R.string.shared_pref_company, response.body!!.string())
                                }

                                override fun onFailure(call: Call, e: IOException) {}
                            })
                        val deviceLanguage = Locale.getDefault().language
                        // The language check comes before the verification check. So when the
                        // device language is non-empty and differs from the user's (ignoring
                        // case), this branch leads to the main screen whatever the phone
                        // verification state. For example, a device in "en" and a user with "DE"
                        // sends a patch with "EN".
                        if (!deviceLanguage.isEmpty() && !deviceLanguage.equals(
                                user.getLanguage(),
                                ignoreCase = true
                            )
                        ) {
                            val updateUser = User()
                            updateUser.setLanguage(deviceLanguage.uppercase())
                            // Only the language is set on the patch object, and the id comes from
                            // the user manager's current user rather than from the user just
                            // parsed.
                            Backend.getDefault().patch(
                                "users",
                                updateUser,
                                Backend.getDefault().userManager.getCurrentUserId(),
                                object : Callback {
                                    @Throws(IOException::class)
                                    override fun onResponse(call: Call, response: Response) {
                                        // The patched user from the response overwrites the cached
                                        // copy before navigation.
                                        val updatedUser = Utils.fromJson(response.body!!.string(), User::class.java)!!
                                        try {
                                            Application.snappyDB.put(updatedUser.getId(), updatedUser)
                                        } catch (e: SnappydbException) {
                                            e.printStackTrace()
                                        }
                                        // Posted sticky, so a navigation subscriber that registers
                                        // after this post still receives the event.
                                        EventBus.getDefault().postSticky(
                                            NavigationEvent(
                                                NavigationType.ACTIVITY,
                                                R.string.nav_main_activity,
                                                getActivity()?.applicationContext
                                            )
                                        )
                                    }

                                    // The language only follows the device: a failed patch still
                                    // leads on to the main screen.
                                    override fun onFailure(call: Call, e: IOException) {
                                        EventBus.getDefault().postSticky(
                                            NavigationEvent(
                                                NavigationType.ACTIVITY,
                                                R.string.nav_main_activity,
                                                getActivity()?.applicationContext
                                            )
                                        )
                                    }
                                })
                        } else if (user.isPhoneVerified()) {
                            // The language already matches the device and the phone is verified,
                            // so the user goes straight to the main screen.
                            EventBus.getDefault().postSticky(
                                NavigationEvent(
                                    NavigationType.ACTIVITY,
                                    R.string.nav_main_activity,
                                    getActivity()?.applicationContext
                                )
                            )
                        } else {
                            // For an unverified phone, this screen is opened again in verify-only
                            // mode with the user's number, so the next code goes to verifyPhone
                            // instead of logging in.
                            val bundle = Bundle()
                            bundle.putString(
                                getString(R.string.bundle_phone_number),
                                user.getPhoneNumber()
                            )
                            bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true)
                            EventBus.getDefault().postSticky(
                                NavigationEvent(
                                    NavigationType.REPLACEFRAGMENT,
                                    R.string.nav_validate_phone_fragment,
                                    R.id.container,
                                    animlist,
                                    true,
                                    bundle
                                )
                            )
                        }
                    } else {
                        // closeAppBlocked builds a dialog, so it is run through
                        // BackgroundExecutor.executeOnMainThread rather than on the OkHttp
                        // callback thread.
                        BackgroundExecutor.executeOnMainThread(Runnable { closeAppBlocked() })
                    }
                }
            })
    }

    /**
     * Sends the code to verify the phone of the user manager's current user and shows the loader
     * until a callback hides it. Every failure, whatever its cause, is shown as a wrong code.
     */
    private fun verifyPhone(verificationCode: String?) {
        val verifyPhoneCallback: Callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")
                    val wrongCodeBuilder =
                        AlertDialog.Builder(requireContext())
                    wrongCodeBuilder.setTitle(getString("error_title"))
                    wrongCodeBuilder.setMessage(getString("error_wrong_code"))
                    wrongCodeBuilder.setNeutralButton(getString("ok"),
                        DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })
                    wrongCodeBuilder.show()
                    // Re-enables the code field that the text watcher disabled, so the user can
                    // type another code.
                    if (requireView().findViewById<AppCompatEditText?>(R.id.validate_code) != null) {
                        requireView().findViewById<AppCompatEditText>(R.id.validate_code).setEnabled(
                            true
                        )
                    }
                })
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Only the returned user's verified flag decides the outcome; when it is false,
                // the field is re-enabled and the screen stays.
                val user = Utils.fromJson(response.body!!.string(), User::class.java)!!
                BackgroundExecutor.executeOnMainThread(Runnable {
                    hideLoader("loading")
                    if (requireView().findViewById<AppCompatEditText?>(R.id.validate_code) != null) {
                        requireView().findViewById<AppCompatEditText>(R.id.validate_code).setEnabled(
                            true
                        )
                    }
                    if (user.isPhoneVerified()) {
                        Toast.makeText(getContext(), "Success", Toast.LENGTH_SHORT).show()
                        // The verified flag is set on this fragment's copy of the user, which is
                        // then written to snappyDB under its id.
                        currentUser?.setPhoneVerified(true)
                        try {
                            Application.snappyDB.put(currentUser?.getId(), currentUser)
                        } catch (e: SnappydbException) {
                            e.printStackTrace()
                        }
                        // Verify-only mode leads to the profile screen inside MainActivity, or to
                        // the main screen from LoginActivity; any other host activity gets no
                        // navigation. Otherwise the flow goes on to payment settings.
                        if (mVerifyOnly) {
                            if (getActivity() is MainActivity) {
                                EventBus.getDefault().postSticky(
                                    NavigationEvent(
                                        NavigationType.REPLACEFRAGMENT,
                                        R.string.nav_profile_fragment,
                                        R.id.container,
                                        animlist,
                                        false
                                    )
                                )
                            } else if (getActivity() is LoginActivity) {
                                (getActivity() as LoginActivity).gotoMain()
                            }
                        } else {
                            EventBus.getDefault().postSticky(
                                NavigationEvent(
                                    NavigationType.REPLACEFRAGMENT,
                                    R.string.nav_paymentsettings_fragment,
                                    R.id.container,
                                    animlist,
                                    true
                                )
                            )
                        }
                    }
                })
            }
        }
        showLoader("loading")
        Backend.getDefault().userManager.currentUser.verifyPhone(verificationCode, verifyPhoneCallback)
    }

    /**
     * Non-cancelable dialog for a blocked account. AlertDialog buttons dismiss the dialog, and the
     * dismiss listener finishes the activity, so the "call" button, whose own handler is empty,
     * also closes it.
     */
    fun closeAppBlocked() {
        val builder =
            AlertDialog.Builder(requireContext())
        builder.setNegativeButton(getString("call"), { dialogInterface: DialogInterface?, which: Int -> })
        builder.setPositiveButton(getString("close"), { dialogInterface: DialogInterface?, which: Int ->
            activity?.finish()
        })
        builder.setMessage(getString("blocked_user_message"))
        builder.setCancelable(false)
        builder.setOnDismissListener({ dialogInterface: DialogInterface? ->
            activity?.finish()
        })
        builder.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Toolbar setup is skipped when the activity is null or finishing.
        if (activity != null && !activity?.isFinishing()!!) {
            (requireView().findViewById<View>(R.id.menu_toolbar) as? MenuToolbar)
                ?.setTitle(getString("title_validate_number"))
            (requireView().findViewById<View>(R.id.menu_toolbar) as? MenuToolbar)?.clearLogo()
            (requireView().findViewById<View>(R.id.menu_toolbar) as? MenuToolbar)?.setMode(ToolbarMode.CANCEL)
        }
        // In verify-only mode a new token is requested as soon as the screen appears, with no
        // button press; the response is ignored and only failures are reported.
        if (mVerifyOnly) {
            Backend.getDefault().get(
                "users",
                currentUser?.getId(),
                "resendPhoneToken",
                object : Callback {
                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        val error: APIError? = Utils.fromJson(e.message, APIError::class.java)
                        BackgroundExecutor.executeOnMainThread(Runnable {
                            if (error != null) {
                                showError(error)
                            } else {
                                showError(e)
                            }
                        })
                    }
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the user manager's current user from creation time. It can be null, which the text
        // watcher routes like a phone-number account.
        currentUser = Backend.getDefault().userManager.currentUser
        phoneNumber =
            arguments?.getString(getString(R.string.bundle_phone_login_number), null)
        verifyRequestId =
            arguments?.getString(getString(R.string.bundle_phone_login_request_id), null)
        // A missing argument bundle means full login mode.
        mVerifyOnly = arguments?.getBoolean(getString(R.string.bundle_phone_verify_only)) ?: false
        // The current user's stored phone number wins over the one passed in the arguments.
        if (currentUser?.getPhoneNumber() != null) {
            if (phoneNumber != currentUser?.getPhoneNumber()) {
                phoneNumber = currentUser?.getPhoneNumber()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_validate_phone_number, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A cancel goes to payment settings; this subscriber only receives events while registered,
     * between onResume and onPause.
     */
    @Subscribe
    fun onEvent(cancelEvent: CancelEvent?) {
        EventBus.getDefault().postSticky(
            NavigationEvent(
                NavigationType.REPLACEFRAGMENT,
                R.string.nav_paymentsettings_fragment,
                R.id.container,
                animlist,
                true
            )
        )
    }

    override fun onPause() {
        super.onPause()
        // The isRegistered checks keep repeated pause and resume calls from unregistering or
        // registering the fragment twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.text_send)
            .setText(getString("validate_send_text"))
        requireView().findViewById<AppCompatEditText>(R.id.validate_code)
            .setHint(getString(R.string.validate_code_hint))
        requireView().findViewById<AppCompatEditText>(R.id.validate_code)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    Log.d("test", "afterTextChanged")
                    val length: Int = s.length
                    val res: Resources? = activity?.getResources()
                    if (res != null) {
                        // The code is submitted only when its length equals the sms_code_length
                        // resource; when Resources is null, typing does nothing.
                        var expectedLength = res.getInteger(R.integer.sms_code_length)
                        if (length == expectedLength) {
                            // Disabling the field stops further edits from submitting again while
                            // the request is in flight; the callbacks re-enable it.
                            requireView().findViewById<AppCompatEditText>(R.id.validate_code)
                                .setEnabled(false)
                            val code = s.toString()
                            // Phone-number accounts log in with the code unless only verification was requested
                            if (currentUser == null || currentUser?.getType() == "phoneNumber") {
                                if (!mVerifyOnly) {
                                    phoneNumberLogin(code)
                                    return
                                }
                            }
                            // Reached for verify-only screens and for every other account type,
                            // such as password accounts; the code then verifies the user manager's
                            // current user.
                            verifyPhone(code)
                        }
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    Log.d("test", "beforeTextChanged")
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    Log.d("test", "onTextChanged")
                }
            })
        // Resending needs a user id, so the resend button is hidden when there is no current user
        // or that user has no id.
        if (currentUser?.getId() != null) {
            requireView().findViewById<Button>(R.id.validate_resend)
                .setText(getString("button_resend"))
            requireView().findViewById<Button>(R.id.validate_resend)
                .setOnClickListener(ResendClickListener(this))
        } else {
            requireView().findViewById<Button>(R.id.validate_resend).setVisibility(View.GONE)
        }
        requireView().findViewById<Button>(R.id.validate_change_number)
            .setText(getString("button_change_number"))
        // Accounts that are neither password nor phone-number accounts, including the case of no
        // current user, go back to the validate screen; the others go to RegisterUserFragment.
        requireView().findViewById<Button>(R.id.validate_change_number)
            .setOnClickListener { v ->
                if ("password" != currentUser?.getType() && "phoneNumber" != currentUser?.getType()) {
                    EventBus.getDefault().postSticky(
                        NavigationEvent(
                            NavigationType.REPLACEFRAGMENT,
                            R.string.nav_validate_fragment,
                            R.id.container,
                            animlist,
                            false
                        )
                    )
                    return@setOnClickListener
                }
                val registerFragment =
                    RegisterUserFragment.getInstance()
                val args = Bundle()
                // Only the request id is carried over to the register screen.
                args.putString(
                    getString(R.string.bundle_phone_login_request_id),
                    verifyRequestId
                )
                registerFragment.setArguments(args)
                val manager: FragmentManager? = activity?.getSupportFragmentManager()
                if (manager != null) {
                    val transaction: FragmentTransaction? = manager.beginTransaction()
                    if (transaction != null) {
                        // The first four animlist entries are used as the enter, exit, pop-enter
                        // and pop-exit animations, so animlist needs at least four items.
                        transaction.setCustomAnimations(
                            animlist.get(0),
                            animlist.get(1),
                            animlist.get(2),
                            animlist.get(3)
                        )
                        transaction?.replace(R.id.container, registerFragment)
                        transaction?.commit()
                    }
                }
            }
        // Shows the number chosen in onCreate, which may be the current user's stored number
        // rather than the argument.
        requireView().findViewById<TextView>(R.id.validate_phone_number).setText(phoneNumber)
    }
}
