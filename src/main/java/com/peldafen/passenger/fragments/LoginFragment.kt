/*
 * Shows the login screen with phone number, Google, Facebook and email options. onCreate wipes
 * stored preferences and the database, picks the region code from the SIM or a default, and
 * registers a Facebook callback on a CallbackManager. onActivityResult sends Google's request code
 * to handleSignInResult and every other code to that manager. onViewCreated fills labels from
 * string keys and wires the listeners; the phone field is rewritten by formatNumber when it loses
 * focus, which also enables or disables the continue button. mCountry, set in onCreate, drives
 * both the flag image and number parsing, so onCreate must run before the view is built.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BaseActivity
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.FlagAdapter
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.managers.NavigationManager
import com.peldafen.passenger.views.MenuToolbar

class LoginFragment : BaseFragment() {
    /**
     * Stays null until a Google login starts; SignInFailureAction reads it to sign out when the
     * user cancels registration.
     */
    internal var googleSignInClient: GoogleSignInClient? = null
    /**
     * Built in onCreate from the countries array; being lateinit, reading it before onCreate
     * throws.
     */
    internal lateinit var mAdapter: FlagAdapter
    /**
     * Upper-case region code from the SIM, or the default_country resource; used as the parsing
     * region and, lower-cased, as the flag drawable name.
     */
    internal var mCountry: String? = null
    /**
     * Created in onCreate; receives every activity result whose code is not RC_SIGN_IN.
     */
    private var mCallbackManager: CallbackManager? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Skips the toolbar title when the host activity is gone or already finishing.
        if (activity != null && !activity!!.isFinishing) {
            val menuToolbar = requireView().findViewById<MenuToolbar>(R.id.menu_toolbar)
            menuToolbar.setTitle(getString("title_login"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Matches the code used by performGoogleLogin, so Google results never reach the Facebook
        // manager.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            mCallbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored preferences are cleared, and the database is destroyed and then reopened with the
        // application's base context, so the login screen starts from empty local state.
        Application.clearPrefs()
        Application.snappyDB.destroy()
        Application.openSnappy(Application.getSharedInstance().baseContext)

        // The safe cast yields null when there is no activity or no telephony service, leaving
        // mCountry null.
        val tel = activity?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        mCountry = tel?.simCountryIso?.uppercase()

        // An absent SIM region falls back to the default_country resource, so later parsing always
        // has a region.
        if (Utils.isNull(mCountry)) {
            mCountry = getString(R.string.default_country)
        }

        // Must exist before registerCallback below and before onActivityResult forwards results to
        // it.
        mCallbackManager = CallbackManager.Factory.create()

        mAdapter = FlagAdapter(activity, activity?.resources?.getStringArray(R.array.countries))

        LoginManager.getInstance()
                .registerCallback(mCallbackManager, FacebookLoginCallback(this))
    }

    /**
     * Builds a fresh client on each tap, asking for the profile scope, email and an ID token for
     * the google_login_token client id; the result returns through onActivityResult with
     * RC_SIGN_IN.
     */
    private val performGoogleLogin = Runnable {
        googleSignInClient = GoogleSignIn.getClient(requireContext(), GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
        ).requestScopes(Scope("profile")).requestEmail().requestIdToken(
                getString(R.string.google_login_token)
        ).build())

        val signInIntent = googleSignInClient?.signInIntent
        if (signInIntent != null) {
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Not attached to the container here; the fragment manager adds the view.
        return inflater.inflate(R.layout.fragment_login_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Label texts are looked up by key through the string-keyed getString rather than taken
        // from the layout.
        val googleText = requireView().findViewById<TextView>(R.id.google_text)
        googleText.text = getString("login_google")

        val facebookText = requireView().findViewById<TextView>(R.id.facebook_text)
        facebookText.text = getString("login_facebook")

        val emailText = requireView().findViewById<TextView>(R.id.email_text)
        emailText.text = getString("login_password")

        val phoneLoginHeader = requireView().findViewById<TextView>(R.id.phone_login_header)
        phoneLoginHeader.text = getString("top_login_title")

        val socialLoginHeader = requireView().findViewById<TextView>(R.id.social_login_header)
        socialLoginHeader.text = getString("login_social_header")

        val facebookContainer = requireView().findViewById<ConstraintLayout>(R.id.facebook_container)
        facebookContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The cast assumes the host is a BaseActivity; when offline only a dialog is shown
                // and no login starts.
                if (!(activity as BaseActivity).isOnline) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(getString("error_no_connection"))
                            .setNeutralButton(getString("ok"), null).show()
                } else {
                    val permissions = ArrayList<String>()
                    permissions.add("public_profile")
                    permissions.add("email")
                    // The outcome comes back through onActivityResult to mCallbackManager and then
                    // to FacebookLoginCallback.
                    LoginManager.getInstance().logInWithReadPermissions(this@LoginFragment, permissions)
                }
            }
        })

        val flagView = requireView().findViewById<ImageView>(R.id.flag)
        val resources = activity?.resources
        // getIdentifier turns a code such as "NL" into the drawable name "nl" and returns 0 if no
        // such drawable exists; R.drawable.nl is used only when the activity or its resources are
        // missing.
        val flag: Int =
                if (activity != null && resources != null) {
                    resources.getIdentifier(mCountry?.lowercase(), "drawable", activity?.packageName)
                } else {
                    R.drawable.nl
                }

        flagView.setImageResource(flag)

        val flagContainer = requireView().findViewById<ConstraintLayout>(R.id.phone_flag_container)
        flagContainer.setOnClickListener(PhoneFlagClickListener(this))

        val phoneNumber = requireView().findViewById<TextInputEditText>(R.id.phone_number)
        phoneNumber.addTextChangedListener(PhoneNumberTextWatcher())

        phoneNumber.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Clearing focus fires the focus listener below, which formats the number;
                // returning false still lets the default Done handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus()
                    val mgr = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY)
                }
                return false
            }
        })

        phoneNumber.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // On focus loss, non-blank text is replaced by formatNumber's result: E.164 when
                // valid, otherwise the text as typed.
                if (!hasFocus) {
                    val number = requireView().findViewById<TextInputEditText>(R.id.phone_number)
                    if (number.text.toString().trim().isNotEmpty()) {
                        requireView().findViewById<TextInputEditText>(R.id.phone_number).setText(formatNumber(requireView().findViewById<TextInputEditText>(R.id.phone_number).text.toString()))
                    }
                }
            }
        })

        val continueBtn = requireView().findViewById<Button>(R.id.button_continue)
        continueBtn.text = getString("next")
        continueBtn.setOnClickListener(ContinueClickListener(this))

        val googleContainer = requireView().findViewById<ConstraintLayout>(R.id.google_container)
        googleContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                performGoogleLogin.run()
            }
        })

        val emailContainer = requireView().findViewById<ConstraintLayout>(R.id.email_container)
        emailContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The email screen replaces the container with custom animations and a back stack
                // entry, so Back returns here; ft!! throws if there is no activity.
                val fragment = LoginEmailFragment.getInstance()
                val ft = activity?.supportFragmentManager
                        ?.beginTransaction()
                ft!!.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                ft.replace(R.id.container, fragment)
                        .addToBackStack(getString(R.string.backstack_time_selection))
                        .commit()
            }
        })

        NavigationManager.getinstance(activity).registerEB()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Parses with mCountry as the region; for example "06 12345678" with region NL comes back as
     * "+31612345678" if libphonenumber judges it valid for NL, and the continue button is enabled.
     * A parseable number outside the region disables the button, colours the optional register
     * field red and shows a message; unparseable text only disables the button.
     */
    internal fun formatNumber(number: String): String {
        var number = number
        val phoneUtil = PhoneNumberUtil.getInstance()
        try {
            val objPhone = phoneUtil.parse(number, mCountry)
            if (phoneUtil.isValidNumberForRegion(objPhone, mCountry)) {
                requireView().findViewById<Button>(R.id.button_continue)
                        .setEnabled(true)

                // The register field may not exist in this layout, hence the null check before
                // colouring it.
                if (requireView().findViewById<AppCompatEditText>(R.id.register_phone_number) != null) {
                    requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
                            .setTextColor(ContextCompat.getColor(requireContext(), R.color.text_app_primary))
                }
                return phoneUtil.format(objPhone, PhoneNumberUtil.PhoneNumberFormat.E164)
            } else {
                requireView().findViewById<Button>(R.id.button_continue)
                        .setEnabled(false)

                if (requireView().findViewById<AppCompatEditText>(R.id.register_phone_number) != null) {
                    requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
                            .setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
                }

                // Invalid region for number
                showMessage(getString("error_invalid_phonenumber_region"))
            }

        } catch (ex: NumberParseException) {
            // Unparseable input keeps the typed text but blocks continuing.
            requireView().findViewById<Button>(R.id.button_continue)
                    .setEnabled(false)
        }
        // Reached only when the number was not valid for the region or failed to parse, so the
        // input comes back unchanged.
        return number
    }

    /**
     * On success the account id and ID token go to the backend; SignInCallback keeps the task so a
     * failure can read the Google profile later. The idToken !! throws if the account carries no
     * token.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        if (completedTask.isSuccessful) {
            showLoader("loading")
            Backend.getDefault().userManager.loginGoogle(completedTask.result!!.id, completedTask.result?.idToken!!, SignInCallback(this, completedTask))
        } else {
            // Assumes an unsuccessful task always holds an exception, otherwise the !! throws.
            Log.e(TAG, "handleSignInResult: FAILED " + completedTask.exception!!.localizedMessage)
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(getString("error_google_login_failed"))
                    .setNeutralButton(getString("ok"), null).show()
        }
    }

    /**
     * The dialog cannot be cancelled; button clicks dismiss an AlertDialog, so after either button
     * the dismiss listener finishes the activity as well.
     */
    fun closeAppBlocked() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setNegativeButton(getString("call"), CallClickListener).setPositiveButton(getString("close")) { dialog, which ->
            if (activity != null) {
                activity!!.finish()
            }
        }
        builder.setMessage(getString("blocked_user_message"))
        builder.setCancelable(false)
        builder.setOnDismissListener { dialog -> if (activity != null) activity!!.finish() }
        builder.show()
    }

    companion object {
        private const val TAG = "LoginFragment"

        /**
         * Each access creates a new fragment rather than reusing one.
         */
        @JvmStatic
        val instance: LoginFragment
            get() = LoginFragment()

        const val RC_SIGN_IN = 9001
    }
}
