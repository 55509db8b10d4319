/*
 * Shows the passenger form for registering or editing a user: first and last name, phone number,
 * email and a terms checkbox. onCreate picks the phone region from the SIM's country code, falling
 * back to a default string resource, and reads the current user and the request id. onViewCreated
 * sets the labels and calls initListeners. It then fills the fields from the arguments or from the
 * current user, which switches the form into edit mode. Text watchers keep the four validity flags
 * up to date, and formatNumber checks the phone number against mCountry with libphonenumber,
 * colours the field and returns the E164 form. initListeners must run before the fields are filled
 * so that each setText reaches the watchers.
 */
package com.peldafen.passenger.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.squareup.picasso.Picasso
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.ToolbarMode
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.FlagAdapter
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.views.MenuToolbar

import java.util.Locale

class RegisterUserFragment : BaseFragment() {

    /**
     * Adapter over the countries string array, created once in onCreate from the host activity.
     */
    var mAdapter : FlagAdapter? = null

    /**
     * Upper-case ISO region code used both as the default region when parsing phone numbers and,
     * in lower case, as the name of the flag drawable.
     */
    internal var mCountry: String? = null
    /**
     * When this is non-null, onViewCreated treats the screen as editing this user instead of
     * registering a new one.
     */
    internal var currentUser: User? = null
    /**
     * Taken from the arguments under a key held in a string resource; it stays null when the
     * caller did not bundle one.
     */
    internal var verifyRequestId: String? = null

    /**
     * These flags are written only by the text watchers and by formatNumber, and each starts as
     * false until its field has been checked once.
     */
    internal var mValidFirstName = false
    internal var mValidLastName = false
    internal var mValidPhoneNumber = false
    internal var mValidEmail = false

    companion object {
        private const val TAG = "REGISTEREMAILFRAGMENT"

        @JvmStatic
        fun getInstance(): RegisterUserFragment {
            return RegisterUserFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAdapter = FlagAdapter(activity, activity?.resources?.getStringArray(R.array.countries))
        // The cast expects a non-null service, so the fragment must already be attached to an
        // activity when onCreate runs.
        val tmanager = activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        mCountry = tmanager.simCountryIso.uppercase(Locale.ROOT)

        // When Utils.isNull reports the SIM country as null, the region falls back to the
        // default_country string resource.
        if (Utils.isNull(mCountry)) mCountry = getString(R.string.default_country)

        val backend = Backend.getDefault()
        currentUser = backend.userManager.currentUser
        verifyRequestId = arguments?.getString(getString(R.string.bundle_phone_login_request_id),null)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val container : LinearLayout = requireView().findViewById(R.id.social_container)
        container.visibility = View.GONE

        val textTitle : TextView = requireView().findViewById(R.id.register_text)
        textTitle.text = getString("register_email")

        val textGoogle : TextView = requireView().findViewById(R.id.register_google_text)
        textGoogle.text = getString("login_google")

        val textFacebook : TextView = requireView().findViewById(R.id.register_facebook_text)
        textFacebook.text = getString("login_facebook")

        // The listeners are attached before any field is filled, so the setText calls below fire
        // afterTextChanged and set the name and email flags for prefilled values.
        this.initListeners()

        // Set toolbar default values
        val menuToolbar : MenuToolbar = requireView().findViewById(R.id.menu_toolbar)
        menuToolbar.title = getString("title_register")
        menuToolbar.setLogo(R.drawable.back_arrow)
        menuToolbar.setMode(ToolbarMode.BACK)

        // This later assignment replaces the register_email text set above, so the title shows
        // register_email_top_text.
        textTitle.text = getString("register_email_top_text")

        val phoneNumber = requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
        if(phoneNumber != null){
            phoneNumber.setText(
                arguments?.getString(
                    getString(R.string.bundle_phone_login_number),
                    ""
                ) ?: ""
            )
        }
        // The return value is dropped here; the call only sets mValidPhoneNumber and the field
        // colour, and it may show the invalid-region message, while the raw bundled text stays in
        // the field.
        if(phoneNumber?.text != null && phoneNumber.text!!.isNotEmpty()){
            formatNumber(phoneNumber.text?.trim().toString())
        }

        // If we have a currentUser, then we came here to edit
        // his fields. Set initial values up.
        if (currentUser != null) {
            val emailText = requireView().findViewById<TextView>(R.id.register_text)
            emailText?.visibility = View.GONE

            val termsContainer : RelativeLayout? = requireView().findViewById(R.id.terms_container)
            termsContainer?.visibility = View.GONE
            val termsCheckbox : CheckBox? = requireView().findViewById(R.id.terms_checkbox)
            termsCheckbox?.isChecked = true

            val toolbar = requireView().findViewById<View>(R.id.menu_toolbar) as? MenuToolbar
            toolbar?.title = getString("title_edit")

            val mFirstName = requireView().findViewById<AppCompatEditText>(R.id.register_firstname)
            mFirstName?.setText(currentUser?.fname)

            val mLastName = requireView().findViewById<AppCompatEditText>(R.id.register_lastname)
            mLastName?.setText(currentUser?.lastName)

            val telNumber : AppCompatEditText? = requireView().findViewById(R.id.register_phone_number)
            // This replaces any bundled number. The phone watcher only resets the colour, so
            // mValidPhoneNumber changes only when formatNumber runs again, for example when the
            // field loses focus.
            telNumber?.setText(currentUser?.phoneNumber)

            val mEmail = requireView().findViewById<AppCompatEditText>(R.id.register_email)
            mEmail?.setText(currentUser?.email)

            val mButton = requireView().findViewById<Button>(R.id.register_continue)
            mButton?.text = getString("button_save")
        }

        val mPasswordView = requireView().findViewById<AppCompatEditText>(R.id.register_password)
        mPasswordView?.visibility = View.GONE

        val termsCheckboxHtml = getString("register_checkbox_html")

        // With no terms HTML to show, the row is hidden and the box pre-checked, because the user
        // has no way to tick it.
        if ("" == termsCheckboxHtml) {
            val termsContainer = requireView().findViewById<RelativeLayout>(R.id.terms_container)
            termsContainer?.visibility = View.GONE

            val termsCheckbox = requireView().findViewById<CheckBox>(R.id.terms_checkbox)
            termsCheckbox?.isChecked = true
        }

        // Runs after the edit-mode block: a bundled email wins, and without one the current user's
        // email stays (empty for a new user).
        val mEmail = requireView().findViewById<AppCompatEditText>(R.id.register_email)
        mEmail?.setText(arguments?.getString(getString(R.string.bundle_email)) ?: currentUser?.email ?: "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * add the needed listeners for all the buttons
     * and text fields
     */
    private fun initListeners() {
        val mFlagImage = requireView().findViewById<ImageView>(R.id.register_phone_flag)
        // The flag drawable is found by name from the lower-case region, so "NL" looks up a
        // drawable named "nl" in this package.
        Picasso.with(activity).load(requireContext().resources.getIdentifier(mCountry?.lowercase(Locale.ROOT), "drawable", requireContext().packageName)).into(mFlagImage)
        mFlagImage.setOnClickListener(PhoneFlagClickListener(this))

        val mFirstName = requireView().findViewById<AppCompatEditText>(R.id.register_firstname)
        mFirstName.setHint(getString("first_name_empty"))
        mFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The trim drops every character up to and including a space, control characters
                // included. So " A " trims to "A", whose length of 1 fails the minimum of 2.
                mValidFirstName = s.toString().trim { it <= ' ' }.length >= 2
            }
        })

        val mLastName = requireView().findViewById<AppCompatEditText>(R.id.register_lastname)
        mLastName.setHint(getString("last_name_empty"))
        mLastName.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                mValidLastName = editable.toString().trim { it <= ' ' }.length >= 2
            }

        })

        val phoneNumber = requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
        phoneNumber.setHint(getString("gsm_number"))
        phoneNumber.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Clearing the field restores the default colour and removes any red left by an
                // earlier invalid result; mValidPhoneNumber is not changed here.
                if(s.isEmpty()){
                    requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).setTextColor(ContextCompat.getColor(this@RegisterUserFragment.activity!!, R.color.text_default))
                }
            }

        })

        phoneNumber.onFocusChangeListener = object : View.OnFocusChangeListener{

            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // The check runs only on focus loss and while the activity is alive. A valid
                // number is rewritten in E164 form, and anything else is written back unchanged.
                if (!hasFocus && activity != null && !activity!!.isFinishing) {
                    if(requireView().findViewById<AppCompatEditText>(R.id.register_phone_number) != null){
                        val text = requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
                        text?.setText(formatNumber(text.text.toString().trim()))
                    }
                }
            }

        }

        val email = requireView().findViewById<AppCompatEditText>(R.id.register_email)
        email.setHint(getString("email_empty"))
        email.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // The text is lower-cased and trimmed only for the match against Android's
                // EMAIL_ADDRESS pattern; the field itself keeps what the user typed.
                mValidEmail = android.util.Patterns.EMAIL_ADDRESS
                        .matcher(
                                editable.toString().lowercase(Locale.ROOT).trim { it <= ' ' }).matches()
            }
        })

        val mTerms : RelativeLayout = requireView().findViewById(R.id.terms_container)
        // Tapping anywhere on the terms row toggles the checkbox, not only tapping the box itself.
        mTerms.setOnClickListener {
            val mCheck : CheckBox = requireView().findViewById(R.id.terms_checkbox)
            mCheck.isChecked = !mCheck.isChecked
        }

        val mTermsPrivacy : TextView = requireView().findViewById(R.id.terms_condition_text)
        // LinkMovementMethod makes the anchors from the HTML below clickable instead of plain
        // styled text.
        mTermsPrivacy.movementMethod = LinkMovementMethod.getInstance()

        // The two placeholders in the template are replaced by the link strings before the HTML is
        // parsed.
        val checkboxHtml = getString("register_checkbox_html")
                .replace("{{terms_condition_text}}", getString("terms_condition_text_link"))
                .replace("{{privacy}}", getString("privacy_link"))

        // Build.VERSION_CODES.N and later use the overload that takes flags, and older versions
        // use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mTermsPrivacy.text = Html.fromHtml(checkboxHtml, Html.FROM_HTML_MODE_LEGACY)
        } else {
            mTermsPrivacy.text = Html.fromHtml(checkboxHtml)
        }

        val mContinue = requireView().findViewById<Button>(R.id.register_continue)
        // Edit mode later relabels this button to button_save, because onViewCreated runs its edit
        // block after this method.
        mContinue.text = getString("button_register")
        // The listener is built with this fragment, so it can reach the internal flags and fields
        // above.
        mContinue.setOnClickListener(ContinueClickListener(this))
    }

    /**
     * format a phonenumber to E164 when it is valid for the current country
     */
    fun formatNumber(number: String): String {
        val mPhoneUtil = PhoneNumberUtil.getInstance()
        var phoneNumber: String = number

        try {
            // mCountry is used only as the default region: a number written with a leading "+"
            // carries its own country code, and one without it is read as a national number of
            // mCountry.
            val num = mPhoneUtil.parse(number, mCountry)

            // The number must be valid for mCountry itself. A well-formed "+44" number parsed
            // while mCountry is "NL" takes the else branch, turns the field red and shows the
            // region message.
            if (mPhoneUtil.isValidNumberForRegion(num, mCountry)) {
                mValidPhoneNumber = true
                val text = requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
                text?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_default))
                return mPhoneUtil.format(num, PhoneNumberUtil.PhoneNumberFormat.E164)
            } else {
                mValidPhoneNumber = false
                val text = requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
                text?.setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
                showMessage(getString("error_invalid_phonenumber_region"))
            }

        } catch (e: NumberParseException) {
            // An unparseable number turns the field red but shows no message, unlike the
            // invalid-region case.
            mValidPhoneNumber = false
            val text = requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
            text?.setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
        }

        // Reached on both failure paths, so invalid input comes back exactly as it was passed in.
        return phoneNumber
    }
}
