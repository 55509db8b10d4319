/*
 * Drives the login and registration screens of LoginActivity from start to finish: phone login
 * with an SMS code, email login, Google and Facebook sign-in, password reset, blocked users, and
 * form mistakes. Each test builds the activity through start, then types and clicks with AppTest
 * helpers and waits for the next fragment, dialog or activity. At the end it often reads the user
 * back through api. Google and Facebook results are fed straight into
 * LoginFragment.onActivityResult and FacebookGraphCallback. A message dialog is found among the
 * shown dialogs and matched by its translated text.
 */
package com.peldafen.passenger.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.FacebookGraphCallback;
import com.peldafen.passenger.fragments.FacebookLoginCallback;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.LoginEmailFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.RegisterUserFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Issue 9: log in and register, through the login screens against the backend stand-in. Google
 * and Facebook answers are handed to the app's own callbacks, as the libraries deliver them.
 */
public class LoginJobsTest extends AppTest {
    /**
     * Null until start builds the activity; startPhoneLogin checks this to decide whether to build
     * one.
     */
    private LoginActivity mLogin;

    @Test
    public void phoneLoginWithSmsCode() throws Exception {
        ValidatePhoneNumberFragment validate = startPhoneLogin("0612345678");
        // The typed local number comes back on the code screen in international form.
        assertEquals("+31612345678", text(validate.requireView(), R.id.validate_phone_number));
        // Typing the code is enough to submit it; no button press follows.
        type(validate.requireView(), R.id.validate_code, "4321");
        awaitStarted(mLogin, MainActivity.class);
        assertEquals("u1", Application.getPrefString(R.string.shared_pref_current_user_id, null));
        assertEquals("EN", api("GET", "users/u1", null).getAsJsonObject().get("language").getAsString());
    }

    @Test
    public void emailLogin() throws Exception {
        LoginEmailFragment email = openEmailLogin();
        type(email.requireView(), R.id.login_email, "anna@example.com");
        type(email.requireView(), R.id.login_email_password, "secret1");
        click(email.requireView(), R.id.login_email_button);
        awaitStarted(mLogin, MainActivity.class);
        assertEquals("Anna", api("GET", "users/u1", null).getAsJsonObject().get("firstName").getAsString());
    }

    @Test
    public void blockedUserGetsTheBlockedDialog() {
        // Call (no company stored yet, so nothing to dial) and close both end the app.
        for (int button : new int[]{android.R.id.button2, android.R.id.button1}) {
            LoginEmailFragment email = openEmailLogin();
            type(email.requireView(), R.id.login_email, "daan@example.com");
            type(email.requireView(), R.id.login_email_password, "secret1");
            click(email.requireView(), R.id.login_email_button);
            awaitDialog("blocked_user_message");
            // The loading dialog must be gone once the message shows.
            assertFalse(email.isLoaderShowing("loading"));
            clickDialog(button);
            // isFinishing shows that the activity was asked to finish.
            assertTrue(mLogin.isFinishing());
        }
    }

    @Test
    public void forgotPassword() {
        LoginEmailFragment email = openEmailLogin();
        type(email.requireView(), R.id.login_email, "anna@example.com");
        click(email.requireView(), R.id.login_forgot_password);
        ForgotPasswordFragment forgot = awaitFragment(mLogin, ForgotPasswordFragment.class);
        // The address typed on the login screen is carried over to the reset form.
        assertEquals("anna@example.com", text(forgot.requireView(), R.id.forgot_password_email));
        click(forgot.requireView(), R.id.forgot_password_button);
        awaitDialog("pasword_reset_successful");
        clickDialog(android.R.id.button1);
        awaitFragment(mLogin, LoginEmailFragment.class);
    }

    @Test
    public void googleSignInOfAnUnverifiedUser() throws Exception {
        // This account exists but its phone is not yet verified, so Google sign-in lands on the
        // code screen.
        ValidatePhoneNumberFragment validate = googleSignIn("g-3003", "Carla Smit", "carla@example.com");
        type(validate.requireView(), R.id.validate_code, "1234");
        awaitStarted(mLogin, MainActivity.class);
        assertTrue(api("GET", "users/u3", null).getAsJsonObject().get("phoneVerified").getAsBoolean());
    }

    @Test
    public void facebookSignIn() throws Exception {
        LoginFragment login = start();
        // The profile JSON comes with an empty, error-free GraphResponse, as after a profile
        // request that succeeded.
        new FacebookGraphCallback(new FacebookLoginCallback(login), facebookResult("fb-2002")).onCompleted(
                new JSONObject("{\"id\":\"fb-2002\",\"name\":\"Bram Jansen\",\"email\":\"bram@example.com\"}"),
                new GraphResponse(null, null, "", new JSONObject()));
        awaitStarted(mLogin, MainActivity.class);
        assertEquals("u2", Application.getPrefString(R.string.shared_pref_current_user_id, null));
        // The access token built in facebookResult is stored on the user.
        assertEquals("fb-token", api("GET", "users/u2", null).getAsJsonObject().get("facebookToken").getAsString());
    }

    @Test
    public void facebookProfileErrorAndOneWordName() throws Exception {
        LoginFragment login = start();
        // A failed profile request: the SDK hands over no object, only the error.
        new FacebookGraphCallback(new FacebookLoginCallback(login), facebookResult("fb-9009")).onCompleted(null,
                new GraphResponse(null, null, new FacebookRequestError(190, "OAuthException", "Session expired")));
        // The SDK's error message is shown as given, not through a translated key.
        await(() -> "Session expired".equals(dialogMessage()));
        // button3 is the neutral button of the alert dialog.
        clickDialog(android.R.id.button3);

        // No account yet, and a one-word name: registration starts with it as the first name.
        new FacebookGraphCallback(new FacebookLoginCallback(login), facebookResult("fb-9009")).onCompleted(
                new JSONObject("{\"id\":\"fb-9009\",\"name\":\"Cher\",\"email\":\"cher@example.com\"}"),
                new GraphResponse(null, null, "", new JSONObject()));
        awaitDialog("error_no_account");
        clickDialog(android.R.id.button1);
        View form = awaitFragment(mLogin, ValidateFBFragment.class).requireView();
        assertEquals("Cher", text(form, R.id.register_firstname));
        // A name with no second word leaves the last name empty.
        assertEquals("", text(form, R.id.register_lastname));
    }

    @Test
    public void registerWithPhoneNumber() throws Exception {
        LoginFragment login = start();
        // typePhone presses Done, which formats the number before continue is clicked.
        typePhone(login.requireView(), "0655566677");
        click(login.requireView(), R.id.button_continue);
        awaitDialog("error_no_account");
        clickDialog(android.R.id.button1);
        View form = awaitFragment(mLogin, RegisterUserFragment.class).requireView();
        assertEquals("+31655566677", text(form, R.id.register_phone_number));
        type(form, R.id.register_firstname, "Dirk");
        type(form, R.id.register_lastname, "Bakker");
        type(form, R.id.register_email, "dirk@example.com");
        // Clicking the terms row accepts the terms; registration refuses without it, as
        // formMistakes shows.
        click(form, R.id.terms_container);
        click(form, R.id.register_continue);
        ValidatePhoneNumberFragment validate = awaitFragment(mLogin, ValidatePhoneNumberFragment.class);
        type(validate.requireView(), R.id.validate_code, "1234");
        awaitStarted(mLogin, MainActivity.class);
        JsonObject user = api("GET", "users/" + Application.getPrefString(R.string.shared_pref_current_user_id, null), null).getAsJsonObject();
        assertEquals("dirk@example.com", user.get("email").getAsString());
        assertTrue(user.get("phoneVerified").getAsBoolean());
    }

    @Test
    public void completeGoogleRegistration() throws Exception {
        start();
        googleResult("g-4004", "Eva Visser", "eva@example.com");
        awaitDialog("error_no_account");
        clickDialog(android.R.id.button1);
        View form = awaitFragment(mLogin, ValidateFBFragment.class).requireView();
        assertEquals("Eva", text(form, R.id.register_firstname));
        assertEquals("eva@example.com", text(form, R.id.register_email));
        type(form, R.id.register_phone_number, "0644455566");
        click(form, R.id.terms_container);
        click(form, R.id.register_continue);
        ValidatePhoneNumberFragment validate = awaitFragment(mLogin, ValidatePhoneNumberFragment.class);
        // The code is taken from what the backend recorded as sent to the formatted number, not a
        // fixed value.
        type(validate.requireView(), R.id.validate_code, mBackend.sentCode("+31644455566"));
        // After a new registration is verified, the payment step comes before MainActivity.
        skipPaymentToMain();
        JsonObject user = api("GET", "users/" + Application.getPrefString(R.string.shared_pref_current_user_id, null), null).getAsJsonObject();
        assertEquals("g-4004", user.get("googleId").getAsString());
        assertEquals("+31644455566", user.get("phoneNumber").getAsString());
        assertTrue(user.get("phoneVerified").getAsBoolean());
    }

    @Test
    public void verifyPhoneResendAndChangeNumber() throws Exception {
        ValidatePhoneNumberFragment validate = googleSignIn("g-3003", "Carla Smit", "carla@example.com");
        // Resend asks for a new SMS and confirms it with a dialog.
        click(validate.requireView(), R.id.validate_resend);
        awaitDialog("sms_resend");
        clickDialog(android.R.id.button1);
        // Changing the number opens the registration form filled from the Google profile.
        click(validate.requireView(), R.id.validate_change_number);
        View form = awaitFragment(mLogin, ValidateFBFragment.class).requireView();
        assertEquals("Carla", text(form, R.id.register_firstname));
        type(form, R.id.register_phone_number, "0633344455");
        click(form, R.id.terms_container);
        click(form, R.id.register_continue);
        validate = awaitFragment(mLogin, ValidatePhoneNumberFragment.class);
        assertEquals("+31633344455", text(validate.requireView(), R.id.validate_phone_number));
        type(validate.requireView(), R.id.validate_code, mBackend.sentCode("+31633344455"));
        skipPaymentToMain();
        JsonObject user = api("GET", "users/u3", null).getAsJsonObject();
        assertEquals("+31633344455", user.get("phoneNumber").getAsString());
        assertTrue(user.get("phoneVerified").getAsBoolean());
    }

    @Test
    public void phoneMistakesShowTheMessageAndStay() {
        LoginFragment login = start();
        // A five-digit number fails the region check on Done, and continue stays disabled.
        typePhone(login.requireView(), "12345");
        awaitDialog("error_invalid_phonenumber_region");
        assertFalse(login.requireView().findViewById(R.id.button_continue).isEnabled());
        clickDialog(android.R.id.button1);

        ValidatePhoneNumberFragment validate = startPhoneLogin("0612345678");
        // A wrong code keeps the field enabled and the screen in place, so the user can try again.
        type(validate.requireView(), R.id.validate_code, "9999");
        awaitDialog("error_wrong_code");
        assertTrue(validate.requireView().findViewById(R.id.validate_code).isEnabled());
        assertTrue(mLogin.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ValidatePhoneNumberFragment);
    }

    @Test
    public void formMistakesShowTheMessageAndStay() {
        LoginEmailFragment email = openEmailLogin();
        // An address without a top-level domain is carried over to the reset form and rejected
        // there.
        type(email.requireView(), R.id.login_email, "anna@example");
        click(email.requireView(), R.id.login_forgot_password);
        ForgotPasswordFragment forgot = awaitFragment(mLogin, ForgotPasswordFragment.class);
        click(forgot.requireView(), R.id.forgot_password_button);
        // Read at once, with no wait, right after the click.
        assertEquals(mLogin.getString(R.string.error_invalid_email), dialogMessage());
        clickDialog(android.R.id.button1);
        assertTrue(mLogin.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ForgotPasswordFragment);

        // Back pops the reset form and returns to email login.
        mLogin.onBackPressed();
        email = awaitFragment(mLogin, LoginEmailFragment.class);
        type(email.requireView(), R.id.login_email, "nobody@example.com");
        type(email.requireView(), R.id.login_email_password, "secret1");
        click(email.requireView(), R.id.login_email_button);
        awaitDialog("error_no_account");
        clickDialog(android.R.id.button1);
        View form = awaitFragment(mLogin, RegisterUserFragment.class).requireView();
        // Each continue below fixes the previous mistake and reveals the next check: terms, then
        // name, then phone number, then email.
        click(form, R.id.register_continue);
        assertEquals(translated("terms_not_accepted"), dialogMessage());
        click(form, R.id.terms_container);
        // A one-letter first name is rejected.
        type(form, R.id.register_firstname, "D");
        click(form, R.id.register_continue);
        assertEquals(translated("error_invalid_name"), dialogMessage());
        type(form, R.id.register_firstname, "Dirk");
        type(form, R.id.register_lastname, "Bakker");
        click(form, R.id.register_continue);
        assertEquals(translated("error_invalid_phonenumber"), dialogMessage());
        type(form, R.id.register_phone_number, "0655566677");
        type(form, R.id.register_email, "dirk@example");
        click(form, R.id.register_continue);
        assertEquals(translated("error_invalid_email"), dialogMessage());
        // All form checks pass now, so the message for this number comes later and is waited for
        // with awaitDialog instead of read at once.
        type(form, R.id.register_phone_number, "0666666666");
        type(form, R.id.register_email, "dirk@example.com");
        click(form, R.id.register_continue);
        awaitDialog("phone_validate_error");
        assertTrue(mLogin.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterUserFragment);
    }

    @Test
    public void socialRegistrationMistakesShowTheMessageAndStay() throws Exception {
        start();
        googleResult("g-4004", "Eva Visser", "eva@example.com");
        awaitDialog("error_no_account");
        clickDialog(android.R.id.button1);
        View form = awaitFragment(mLogin, ValidateFBFragment.class).requireView();
        type(form, R.id.register_phone_number, "0644455566");
        click(form, R.id.terms_container);
        type(form, R.id.register_email, "eva@example");
        click(form, R.id.register_continue);
        assertEquals(translated("error_invalid_email"), dialogMessage());
        clickDialog(android.R.id.button1);

        // The backend cannot be reached: the failure shows and the form stays.
        type(form, R.id.register_email, "eva@example.com");
        // With the backend stopped, the next request fails to connect, and any message dialog is
        // enough.
        mBackend.stop();
        click(form, R.id.register_continue);
        await(() -> dialogMessage() != null);
        assertTrue(mLogin.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ValidateFBFragment);
    }

    // ------------------------------------------------------------------ steps

    private LoginFragment start() {
        // setup() runs create, start and resume, so the first fragment is attached when this
        // returns.
        mLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return awaitFragment(mLogin, LoginFragment.class);
    }

    private LoginEmailFragment openEmailLogin() {
        click(start().requireView(), R.id.email_container);
        return awaitFragment(mLogin, LoginEmailFragment.class);
    }

    /** Types the number on the login screen, continues, and returns the code screen. */
    private ValidatePhoneNumberFragment startPhoneLogin(String number) {
        // Reuses the running activity when the test already has one, so a second phone login goes
        // back to its LoginFragment.
        LoginFragment login = mLogin == null ? start() : awaitFragment(mLogin, LoginFragment.class);
        typePhone(login.requireView(), number);
        click(login.requireView(), R.id.button_continue);
        return awaitFragment(mLogin, ValidatePhoneNumberFragment.class);
    }

    /** Types into the phone field and presses Done, which formats the number. */
    private static void typePhone(View root, String number) {
        TextView field = root.findViewById(R.id.phone_number);
        field.requestFocus();
        field.setText(number);
        // Done is what triggers the formatting of the number.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTest.await(() -> true);
    }

    /** Google sign-in of a known account that still has to verify its phone: the code screen. */
    private ValidatePhoneNumberFragment googleSignIn(String id, String name, String email) throws Exception {
        start();
        googleResult(id, name, email);
        return awaitFragment(mLogin, ValidatePhoneNumberFragment.class);
    }

    /** The login result that the Facebook SDK hands over for the account with this id. */
    private static LoginResult facebookResult(String id) {
        // The token expires an hour after now (3,600,000 ms), and its user id is the account id
        // passed in.
        AccessToken token = new AccessToken("fb-token", "app", id, Arrays.asList("public_profile", "email"),
                null, null, null, new Date(System.currentTimeMillis() + 3_600_000), null, null);
        return new LoginResult(token, new HashSet<>(token.getPermissions()), Collections.emptySet());
    }

    /** Hands LoginFragment the result intent that the Google sign-in activity returns. */
    private void googleResult(String id, String name, String email) throws Exception {
        // A two-word display name gives the given name and the family name.
        String[] names = name.split(" ");
        // The account JSON holds the id, a token id of "token-" plus the id, the email and the
        // name parts.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", id).put("tokenId", "token-" + id).put("email", email).put("displayName", name)
                .put("givenName", names[0]).put("familyName", names[1]).put("expirationTime", 4_102_444_800L)
                .put("obfuscatedIdentifier", "o-" + id).put("grantedScopes", new org.json.JSONArray().put("profile"))
                .toString());
        // The extras match the result intent of the sign-in activity, with a success status.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // Calls the fragment directly with its sign-in request code and RESULT_OK, as the activity
        // would deliver them.
        awaitFragment(mLogin, LoginFragment.class).onActivityResult(LoginFragment.RC_SIGN_IN, Activity.RESULT_OK, data);
    }

    /** The onboarding payment step after a verified registration: skip it to MainActivity. */
    private void skipPaymentToMain() {
        // On this step, skipping payment is what opens MainActivity.
        click(awaitFragment(mLogin, PaymentSettingsFragment.class).requireView(), R.id.payment_skip);
        awaitStarted(mLogin, MainActivity.class);
    }

    // ------------------------------------------------------------------ checks

    private static String translated(String key) {
        // Resolves the key through the app's translation table, so the expected text matches
        // whatever language the app loaded.
        return Application.getSharedInstance().getString(key);
    }

    /** The latest message dialog still showing (the loader is a dialog too). */
    private static Dialog messageDialog() {
        // Scans from newest to oldest and returns the first dialog that is still showing and has a
        // message view, which passes over the loader and closed dialogs.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(android.R.id.message) != null) return shown.get(i);
        }
        return null;
    }

    private static String dialogMessage() {
        Dialog dialog = messageDialog();
        // Null when no message dialog shows, which lets await keep polling until one appears.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a dialog showing the translated text of key. */
    private static void awaitDialog(String key) {
        await(() -> translated(key).equals(dialogMessage()));
    }

    private static void clickDialog(int buttonId) {
        // A message dialog must be showing when this is called.
        messageDialog().findViewById(buttonId).performClick();
        AppTest.await(() -> true);
    }

    /** The stand-in's JSON at path, read with the logged-in user's token. */
}
