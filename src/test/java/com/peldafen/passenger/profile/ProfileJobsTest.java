/*
 * Drives the main screen under Robolectric through profile editing, calling the taxi company, and
 * listing, editing, adding, cancelling and requesting payment methods, then checks the outcome
 * through the backend's HTTP API and shared preferences. Each test first logs in through login(),
 * which builds a fresh MainActivity kept in mController and mMain; the navigation, row and dialog
 * helpers all read that activity, so login must come first. Screens are reached through the drawer
 * menu, and the code waits until the wanted fragment fills the container. The payment list is read
 * by rebuilding its adapter rows into "title / subtitle" strings. For the Adyen set-ups the test
 * recomputes the request's HMAC signature, posts the authorisation notification to the backend and
 * hands the callback intent to the activity, while the Joda clock is pinned for the date checks
 * and released after each test.
 */
package com.peldafen.passenger.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.ToolbarEvent;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealDetailFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OnAccountDetailsFragment;
import com.peldafen.passenger.fragments.OnAccountRequestFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.PaypalDetailFragment;
import com.peldafen.passenger.fragments.PaypalSetupFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.RegisterUserFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.PaymentMethodsActivity;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issue 13: Anna edits her profile, calls the taxi company and manages, adds and requests payment
 * methods through the app's screens, against the backend stand-in.
 */
public class ProfileJobsTest extends AppTest {
    /**
     * Field names in alphabetical order. merchantSig signs the names and their values in exactly
     * this order, so reordering changes the expected signature. The PayPal form is checked with
     * the same list minus issuerId (see withoutIssuer).
     */
    private static final String[] IDEAL_FIELDS = {"brandCode", "currencyCode", "issuerId", "merchantAccount",
            "merchantReference", "paymentAmount", "recurringContract", "sessionValidity", "shipBeforeDate",
            "shopperEmail", "shopperLocale", "shopperReference", "skinCode"};

    /**
     * Set by login and kept so that returnToApp can deliver a new intent to the same running
     * activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Test
    public void editProfile() throws Exception {
        View form = openProfile();
        type(form, R.id.profile_first_name, "Anne");
        type(form, R.id.profile_last_name, "de Boer");
        type(form, R.id.profile_email, "anne@example.com");
        // Focus moves into the number field and later out of it, as a user's would. Leaving the
        // field is what runs the screen's number check, as
        // profileRefusesEmptyOrInvalidEmailAndPhone shows.
        form.findViewById(R.id.profile_cellnumber).requestFocus();
        type(form, R.id.profile_cellnumber, "06 11223344");
        form.findViewById(R.id.profile_password).requestFocus();
        type(form, R.id.profile_password, "secret2");
        type(form, R.id.profile_password_check, "secret2");
        // Tapping the home address starts the map pick, and the picked place comes back as an
        // OrderAddressEvent posted on the default EventBus.
        click(form, R.id.profile_home_adres);
        // The map, moved to the new home, reports the address there.
        EventBus.getDefault().post(new OrderAddressEvent(address(52.3764, 4.8986, "Damrak 1, 1012 LG Amsterdam")));
        await(() -> "Damrak 1, 1012 LG Amsterdam".equals(text(form, R.id.profile_home_adres)));
        click(form, R.id.profile_save);
        click(form, R.id.profile_save);

        // The password change is acknowledged first. Because the number changed, the phone
        // validation screen follows.
        confirm("profile_password_updated");
        // Changing the number from there opens her details for editing, the new e-mail included.
        click(awaitFragment(mMain, ValidatePhoneNumberFragment.class).requireView(), R.id.validate_change_number);
        assertEquals("anne@example.com", text(awaitFragment(mMain, RegisterUserFragment.class).requireView(), R.id.register_email));
        JsonObject user = api("GET", "users/u1", null).getAsJsonObject();
        assertEquals("Anne de Boer", user.get("fullName").getAsString());
        assertEquals("anne@example.com", user.get("email").getAsString());
        // The number typed as "06 11223344" is stored in international form: the leading 0 and the
        // space are dropped, and the country code +31 is put in front.
        assertEquals("+31611223344", user.get("phoneNumber").getAsString());
        // A changed number is stored as unverified.
        assertFalse(user.get("phoneVerified").getAsBoolean());
        JsonObject home = api("GET", "addresses/" + user.get("addressId").getAsString(), null).getAsJsonObject();
        assertEquals("Damrak 1, 1012 LG Amsterdam", home.get("addressLine").getAsString());
        String login = "{\"email\":\"anne@example.com\",\"password\":\"secret2\"}";
        // Logging in with the new e-mail and password yields the same user id, which proves the
        // password was saved on the server.
        assertEquals("u1", api("POST", "users/login", login).getAsJsonObject().get("userId").getAsString());
    }

    @Test
    public void savedHomeIsNotSavedAgain() throws Exception {
        View form = openProfile();
        click(form, R.id.profile_home_adres);
        EventBus.getDefault().post(new OrderAddressEvent(address(52.3764, 4.8986, "Damrak 1, 1012 LG Amsterdam")));
        await(() -> "Damrak 1, 1012 LG Amsterdam".equals(text(form, R.id.profile_home_adres)));
        click(form, R.id.profile_save);
        click(form, R.id.profile_save);
        // The first save sends the new home address and ends with the plain profile-updated
        // message, not the password one.
        confirm("profile_updated");

        // Another place picked on the map and left with back; then only the name is saved, and the
        // screen is left before the answer comes.
        click(form, R.id.profile_home_adres);
        EventBus.getDefault().post(new OrderAddressEvent(address(52.3731, 4.8926, "Dam 1, 1012 JS Amsterdam")));
        await(() -> "Dam 1, 1012 JS Amsterdam".equals(text(form, R.id.profile_home_adres)));
        // The drawer's closing after the menu tap animates, which does not run here.
        ((DrawerLayout) mMain.findViewById(R.id.rootview)).closeDrawer(GravityCompat.START, false);
        mMain.onBackPressed();
        // Backing out of the pick restores the saved home address in the form.
        await(() -> "Damrak 1, 1012 LG Amsterdam".equals(text(form, R.id.profile_home_adres)));
        type(form, R.id.profile_first_name, "Anne");
        // performClick is used here rather than click so that the save request is still pending
        // when the fragment is removed on the next lines.
        form.findViewById(R.id.profile_save).performClick();
        Fragment profile = mMain.getSupportFragmentManager().findFragmentById(R.id.container);
        mMain.getSupportFragmentManager().beginTransaction().remove(profile).commitNow();
        // The user manager still takes the answer after the screen is gone.
        await(() -> "Anne".equals(Backend.getDefault().getUserManager().getCurrentUser().getFirstName()));
        JsonObject user = api("GET", "users/u1", null).getAsJsonObject();
        JsonObject home = api("GET", "addresses/" + user.get("addressId").getAsString(), null).getAsJsonObject();
        // The address from the abandoned pick was not sent along with the name.
        assertEquals("Damrak 1, 1012 LG Amsterdam", home.get("addressLine").getAsString());
    }

    @Test
    public void callTaxiCompany() throws Exception {
        View profile = openProfile();
        // The order screen's pickup step shows the toolbar's call button this way.
        EventBus.getDefault().post(new ToolbarEvent(true));
        click(profile, R.id.toolbar_call);

        // The button starts a dial intent rather than placing a call. Its data is "tel:" followed
        // by the company number the backend reports for the user.
        Intent dial = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        String phone = api("GET", "users/u1/company", null).getAsJsonObject().get("phoneNumber").getAsString();
        assertEquals("tel:" + phone, dial.getDataString());

        // The order screen's own call button dials the company too.
        ((DrawerLayout) mMain.findViewById(R.id.rootview)).openDrawer(GravityCompat.START, false);
        ((NavigationView) mMain.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_order, 0);
        click(awaitFragment(mMain, FragmentOrder.class).requireView(), R.id.call_button);
        dial = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phone, dial.getDataString());
    }

    @Test
    public void managePaymentMethods() throws Exception {
        openPayments();
        // The list starts with a personal card shown by its masked number and an iDEAL account
        // shown by its masked IBAN.
        await(() -> rows().containsAll(List.of("Personal card / **** **** **** 1111", "Bank / **************4300")));
        tapRow("Personal card");
        View card = awaitFragment(mMain, CreditcardDetailFragment.class).requireView();
        assertEquals("A. de Vries", text(card, R.id.card_holder));
        type(card, R.id.description, "Travel card");
        // Toggling the switch makes this card the default, which the list marks with " (default)".
        click(card, R.id.is_default_switch);
        click(card, R.id.button2);
        await(() -> rows().contains("Travel card / **** **** **** 1111 (default)"));

        tapRow("Bank");
        click(awaitFragment(mMain, IdealDetailFragment.class).requireView(), R.id.remove_container);
        confirm("delete_paymentdata");
        // The wait covers both the reloaded list, which now shows the other card, and the removal
        // of the bank row.
        await(() -> rows().contains("Business card / **** **** **** 4444")
                && !rows().contains("Bank / **************4300"));
        JsonObject pd1 = api("GET", "paymentData/pd1", null).getAsJsonObject().getAsJsonObject("data");
        assertEquals("Travel card", pd1.get("label").getAsString());
        assertEquals("1111", pd1.getAsJsonObject("card").get("number").getAsString());
        // The backend reports a removed item as a JSON body with statusCode 404 rather than by
        // throwing.
        assertEquals(404, api("GET", "paymentData/pd3", null).getAsJsonObject().get("statusCode").getAsInt());

        // Cash, set as the default here, is the method the booking starts with.
        tapRow("Cash in the taxi");
        // android.R.id.button2 is the AlertDialog's negative-slot button; on this message it is
        // the one that keeps cash as the default.
        awaitMessage("payment_available_while_booking_message").findViewById(android.R.id.button2).performClick();
        // Runs the queued main-thread work so the preference write has happened before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default is kept as one JSON object in a preference, keyed by the bundle key strings
        // for the method id and the data id.
        JsonObject defaults = JsonParser.parseString(
                Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}")).getAsJsonObject();
        assertEquals("pm_cash_in_cab", defaults.get(mMain.getString(R.string.bundle_paymentmethod_id)).getAsString());
    }

    @Test
    public void addStripeCard() throws Exception {
        click(openAddPayment(), R.id.creditcard_container_stripe);
        // peek leaves the intent queued; receiveResult needs that same intent to route the result
        // back to the activity.
        Intent picker = shadowOf(mMain).peekNextStartedActivity();
        assertEquals(PaymentMethodsActivity.class.getName(), picker.getComponent().getClassName());
        // Stripe's card screen, which cannot reach Stripe here, answers with the card it added.
        PaymentMethod card = PaymentMethod.Companion.fromJson(new JSONObject(
                "{\"id\":\"pm_card_visa\",\"type\":\"card\",\"livemode\":false,"
                        + "\"card\":{\"brand\":\"visa\",\"last4\":\"4242\",\"exp_month\":12,\"exp_year\":2030}}"));
        // Builds the result bundle the Stripe picker would return, with the chosen PaymentMethod.
        shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtras(new PaymentMethodsActivityStarter.Result(card, false).toBundle()));

        awaitFragment(mMain, PaymentSettingsFragment.class);
        // The Stripe PaymentMethod id becomes both the Stripe default and the payment data id of
        // the app-wide default.
        assertEquals("pm_card_visa", Application.getPrefString(R.string.shared_pref_stripe_default, null));
        JsonObject defaults = JsonParser.parseString(
                Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}")).getAsJsonObject();
        assertEquals("pm_stripe_direct", defaults.get(mMain.getString(R.string.bundle_paymentmethod_id)).getAsString());
        assertEquals("pm_card_visa", defaults.get(mMain.getString(R.string.bundle_paymentdata_id)).getAsString());
    }

    @Test
    public void addIdealMandate() throws Exception {
        View add = openAddPayment();
        // The e-mail with a plus and the pinned clock must be in place before iDEAL is chosen,
        // because the request is built from them.
        plusAddressOnFifthOfMarch();
        click(add, R.id.ideal_container);
        // Accepts the dialog shown before the bank list.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        pickBank();
        awaitFragment(mMain, IdealSetupFragment.class);
        // The clock runs again from here; the request asserted below was already built under the
        // pinned time.
        DateTimeUtils.setCurrentMillisSystem();

        // The hosted page opens as a started activity, and its URL carries the signed fields as
        // query parameters.
        Uri page = shadowOf(mMain).getNextStartedActivity().getData();
        assertEquals("https://live.adyen.com/hpp/skipDetails.shtml", page.buildUpon().clearQuery().build().toString());
        assertEquals("0721", page.getQueryParameter("issuerId"));
        assertEquals("RECURRING", page.getQueryParameter("recurringContract"));
        // The plus sign must come back as "+" after URL decoding, not as a space.
        assertEquals("anna+taxi@example.com", page.getQueryParameter("shopperEmail"));
        // shipBeforeDate is the pinned day in yyyy-MM-dd form.
        assertEquals("2027-03-05", page.getQueryParameter("shipBeforeDate"));
        // The app's signature must match one recomputed over the decoded query values.
        assertEquals(merchantSig(page, IDEAL_FIELDS), page.getQueryParameter("merchantSig"));
        // merchantReference is the payment data id, which the notification and the callback both
        // refer back to.
        String id = page.getQueryParameter("merchantReference");
        adyenReturns(id, "ideal",
                "\"iban\":\"NL20INGB0001234567\",\"ownerName\":\"A. de Vries\",\"bankName\":\"ING Bank\"");

        // After authorisation the row shows the owner's name and the masked IBAN, and it is the
        // default.
        await(() -> rows().contains("A. de Vries / **************4567 (default)"));
        JsonObject stored = api("GET", "paymentData/" + id, null).getAsJsonObject();
        assertEquals("59cd1209cfba2b28a8b21639", stored.get("paymentMethodId").getAsString());
        assertEquals("accepted", stored.get("status").getAsString());
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void addPaypal() throws Exception {
        View add = openAddPayment();
        plusAddressOnFifthOfMarch();
        click(add, R.id.paypal_adyen_container);
        // The PayPal set-up posts its form into this WebView instead of opening a browser.
        WebView web = awaitFragment(mMain, PaypalSetupFragment.class).requireView().findViewById(R.id.webview);
        DateTimeUtils.setCurrentMillisSystem();

        // Shadow.extract returns the ShadowPostingWebView that the @Config line installs for this
        // test.
        ShadowPostingWebView posted = Shadow.extract(web);
        assertEquals("https://live.adyen.com/hpp/skipDetails.shtml", posted.mUrl);
        // The posted body is form-urlencoded. Putting it behind a dummy URL's "?" lets Uri decode
        // its fields.
        Uri form = Uri.parse("https://form/?" + new String(posted.mData, StandardCharsets.UTF_8));
        assertEquals("paypal", form.getQueryParameter("brandCode"));
        assertEquals("anna+taxi@example.com", form.getQueryParameter("shopperEmail"));
        assertEquals("2027-03-05", form.getQueryParameter("shipBeforeDate"));
        // The PayPal form carries no issuerId, so that field is left out of the signature.
        assertEquals(merchantSig(form, withoutIssuer()), form.getQueryParameter("merchantSig"));
        String id = form.getQueryParameter("merchantReference");
        adyenReturns(id, "paypal", "\"paypalEmail\":\"anna@example.com\"");

        await(() -> rows().contains("anna@example.com / anna@example.com (default)"));
        JsonObject stored = api("GET", "paymentData/" + id, null).getAsJsonObject();
        assertEquals("pm_paypal", stored.get("paymentMethodId").getAsString());
        assertEquals("anna@example.com", stored.getAsJsonObject("data").getAsJsonObject("paypal")
                .get("paypalEmail").getAsString());

        tapRow("anna@example.com");
        View details = awaitFragment(mMain, PaypalDetailFragment.class).requireView();
        assertTrue(((Switch) details.findViewById(R.id.is_default_switch)).isChecked());
        // Two toggles leave the switch on, so saving must keep the item as the default.
        click(details, R.id.is_default_switch);
        click(details, R.id.is_default_switch);
        type(details, R.id.description, "Own PayPal");
        // PayPal's detail screen saves with R.id.button, while the card screen uses button2.
        click(details, R.id.button);
        await(() -> rows().contains("Own PayPal / anna@example.com (default)"));
        assertEquals("Own PayPal", api("GET", "paymentData/" + id, null).getAsJsonObject()
                .getAsJsonObject("data").get("label").getAsString());
        tapRow("Own PayPal");
        click(awaitFragment(mMain, PaypalDetailFragment.class).requireView(), R.id.remove_container);
        confirm("delete_paymentdata");
        // After the delete, the payment list shows again.
        await(() -> paymentList() != null);
        assertEquals(404, api("GET", "paymentData/" + id, null).getAsJsonObject().get("statusCode").getAsInt());
    }

    @Test
    public void cancelIdealAndPaypalSetup() throws Exception {
        click(openAddPayment(), R.id.ideal_container);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        pickBank();
        // cancelSetup reads the payment data id from the setup fragment's arguments, so the
        // fragment must exist first.
        cancelSetup(awaitFragment(mMain, IdealSetupFragment.class));
        // addPayment works from the payment list that the cancel returned to; it does not log in
        // again.
        click(addPayment(), R.id.paypal_adyen_container);
        cancelSetup(awaitFragment(mMain, PaypalSetupFragment.class));
    }

    @Test
    public void requestOnAccount() throws Exception {
        View request = openOnAccountRequest();
        type(request, R.id.debtor_name, "DEBT-1001");
        click(request, R.id.request_button);

        // For an on-account item, both the title and the subtitle show the debtor's company name.
        await(() -> rows().contains("Peldafen Consultancy B.V. / Peldafen Consultancy B.V. (default)"));
        JsonObject stored = onAccountData();
        assertEquals("DEBT-1001", stored.getAsJsonObject("data").getAsJsonObject("debtor").get("code").getAsString());
        assertEquals("accepted", stored.get("status").getAsString());

        // Saving its label fails once it is gone from the server (removed on another phone).
        tapRow("Peldafen Consultancy B.V.");
        OnAccountDetailsFragment details = awaitFragment(mMain, OnAccountDetailsFragment.class);
        // The item is deleted on the server while its details screen is still open.
        api("DELETE", "paymentData/" + stored.get("id").getAsString(), null);
        click(details.requireView(), R.id.button);
        // The save fails with a message, and the screen's "loading" loader must be hidden again
        // afterwards.
        await(() -> topMessage() != null && !details.isLoaderShowing("loading"));
    }

    /** The payment list is left for the add screen before either has its answers. */
    @Test
    public void paymentScreensLeftBeforeTheyLoaded() throws Exception {
        login();
        View add;
        // The stand-in answers under its own lock: held, it keeps every answer back.
        synchronized (mBackend) {
            click(drawer(R.id.nav_drawer_payment, PaymentSettingsFragment.class).requireView(), R.id.add_payment_method);
            add = awaitFragment(mMain, AddPaymentDataFragment.class).requireView();
        }
        // The add screen sets its buttons up once the methods come.
        await(() -> add.findViewById(R.id.on_account_container).getVisibility() == View.VISIBLE);
        // The left list's late answers do no harm: the list opened next shows.
        drawer(R.id.nav_drawer_payment, PaymentSettingsFragment.class);
        await(() -> rows().contains("Personal card / **** **** **** 1111"));
    }

    // ------------------------------------------------------------------ mistakes the screens check

    @Test
    public void profileRefusesEmptyOrInvalidEmailAndPhone() throws Exception {
        View form = openProfile();
        // A value without "@" fails, and so does an empty one.
        type(form, R.id.profile_email, "anna.example.com");
        click(form, R.id.profile_save);
        confirm("error_invalid_email");
        type(form, R.id.profile_email, "");
        click(form, R.id.profile_save);
        confirm("error_invalid_email");

        type(form, R.id.profile_email, "anna@example.com");
        // An empty first name is refused once the e-mail passes.
        type(form, R.id.profile_first_name, "");
        click(form, R.id.profile_save);
        confirm("error_invalid_name");
        // A number that is no number of the chosen country stays refused once it was checked.
        type(form, R.id.profile_first_name, "Anna");
        form.findViewById(R.id.profile_cellnumber).requestFocus();
        type(form, R.id.profile_cellnumber, "12345");
        // Moving focus away from the number field shows the region message at once. The save then
        // shows the general invalid-number message.
        form.findViewById(R.id.profile_first_name).requestFocus();
        confirm("error_invalid_phonenumber_region");
        click(form, R.id.profile_save);
        confirm("error_invalid_phonenumber");
        // An empty number is refused too. awaitMessage only waits, so this dialog is left open.
        type(form, R.id.profile_cellnumber, "");
        click(form, R.id.profile_save);
        awaitMessage("error_invalid_phonenumber");
        // No save went through, so the server still holds the earlier e-mail and number.
        JsonObject user = api("GET", "users/u1", null).getAsJsonObject();
        assertEquals("anna@example.com", user.get("email").getAsString());
        assertEquals("+31612345678", user.get("phoneNumber").getAsString());
    }

    @Test
    public void onAccountRefusesUnknownDebtorCode() throws Exception {
        View add = openAddPayment();
        // No company is stored (its fetch after the login failed).
        await(() -> !Application.getPrefString(R.string.shared_pref_company, "").isEmpty());
        Application.removePref(R.string.shared_pref_company);
        click(add, R.id.on_account_container);
        View request = awaitFragment(mMain, OnAccountRequestFragment.class).requireView();
        type(request, R.id.debtor_name, "DEBT-9999");
        click(request, R.id.request_button);

        // Without a stored company, the debtor code cannot be matched. The request screen stays
        // and nothing is stored.
        awaitMessage("no_debtor_found");
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof OnAccountRequestFragment);
        assertNull(onAccountData());
    }

    // ------------------------------------------------------------------ the way there

    /** Logs Anna in by e-mail as the login screens do and keeps the main screen that follows. */
    private void login() {
        // Sets up a LoginActivity, turns it into the intent for MainActivity through loginIntent,
        // and runs that activity through create, start and resume.
        mController = Robolectric.buildActivity(MainActivity.class, loginIntent(Robolectric.buildActivity(LoginActivity.class).setup().get())).setup();
        mMain = mController.get();
    }

    /**
     * Starts a new session on every call, so a test uses at most one open* helper and then
     * navigates with drawer.
     */
    private <T extends Fragment> T openDrawerEntry(int item, Class<T> screen) {
        login();
        return drawer(item, screen);
    }

    /**
     * Opens the drawer without animation, fires the menu item as a tap would, and returns once the
     * given fragment holds the container.
     */
    private <T extends Fragment> T drawer(int item, Class<T> screen) {
        ((DrawerLayout) mMain.findViewById(R.id.rootview)).openDrawer(GravityCompat.START, false);
        ((NavigationView) mMain.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(item, 0);
        return awaitFragment(mMain, screen);
    }

    /** The profile form, once it shows Anna's details. */
    private View openProfile() {
        // A filled first name shows that the user's details have loaded into the form.
        View form = openDrawerEntry(R.id.nav_drawer_profile, ProfileFragment.class).requireView();
        await(() -> "Anna".equals(text(form, R.id.profile_first_name)));
        return form;
    }

    private void openPayments() {
        openDrawerEntry(R.id.nav_drawer_payment, PaymentSettingsFragment.class);
        // Waits for at least one row, so that later row lookups see the loaded list.
        await(() -> !rows().isEmpty());
    }

    private View openAddPayment() {
        openPayments();
        return addPayment();
    }

    /**
     * The add screen, opened with the payment list's footer button once a card's details were opened
     * and closed (so back stack ids and positions differ), once its buttons show.
     */
    private View addPayment() {
        // Requires a row titled "Personal card". Opening its details and going back first shifts
        // the back stack before the add screen opens.
        await(() -> rows().contains("Personal card / **** **** **** 1111"));
        tapRow("Personal card");
        // The detail screen's hamburger button returns to the payment list.
        click(awaitFragment(mMain, CreditcardDetailFragment.class).requireView(), R.id.toolbar_hamburger);
        View list = awaitFragment(mMain, PaymentSettingsFragment.class).requireView();
        click(list, R.id.add_payment_method);
        View add = awaitFragment(mMain, AddPaymentDataFragment.class).requireView();
        // The on-account button turns visible only once the methods have arrived, so it serves as
        // the sign that the add screen is ready.
        await(() -> add.findViewById(R.id.on_account_container).getVisibility() == View.VISIBLE);
        return add;
    }

    private View openOnAccountRequest() {
        click(openAddPayment(), R.id.on_account_container);
        return awaitFragment(mMain, OnAccountRequestFragment.class).requireView();
    }

    /** The payment list's rows as "title / subtitle", with " (default)" on the marked one. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = paymentList();
        // With no list or no adapter, the result is an empty list, so await predicates can poll
        // while another screen is shown.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so no view is
            // reused between rows.
            View row = adapter.getView(i, null, list);
            // Rows without a title view are skipped. A row with title "X", subtitle "Y" and a
            // visible default mark gives "X / Y (default)".
            if (row.findViewById(R.id.payment_title) == null) continue;
            rows.add(text(row, R.id.payment_title) + " / " + text(row, R.id.payment_subtitle)
                    + (row.findViewById(R.id.payment_default).getVisibility() == View.VISIBLE ? " (default)" : ""));
        }
        return rows;
    }

    private void pickBank() {
        ListView banks = awaitFragment(mMain, IdealBankSelectFragment.class).requireView()
                .findViewById(R.id.ideal_banks_list);
        // Clicks the bank at adapter position 1, the second item, passing 1 as its id.
        banks.performItemClick(banks.getAdapter().getView(1, null, banks), 1, 1);
    }

    private ListView paymentList() {
        Fragment screen = mMain.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null unless the container holds a PaymentSettingsFragment whose view exists; rows and
        // tests use this to tell whether the list is showing.
        return screen instanceof PaymentSettingsFragment && screen.getView() != null
                ? screen.getView().findViewById(R.id.payment_mothodlist) : null;
    }

    private void tapRow(String title) {
        ListView list = paymentList();
        // Clicks the first row whose title matches exactly. The list must be showing, otherwise
        // the adapter call fails on null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.payment_title) != null && title.equals(text(row, R.id.payment_title))) {
                list.performItemClick(row, i, i);
                // Runs the queued fragment change so the next screen exists when the caller looks
                // for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row has this title.
        throw new AssertionError("no row " + title);
    }

    /** The message dialog on top, once it shows the text of this key. */
    private static Dialog awaitMessage(String key) {
        // Looks up the key's text through the Application, then waits until the top message dialog
        // shows exactly that text.
        String message = Application.getSharedInstance().getString(key);
        await(() -> topMessage() != null && message.equals(text(topMessage(), android.R.id.message)));
        return topMessage();
    }

    /** Presses the positive button of the message dialog showing the text of this key. */
    private static void confirm(String key) {
        // android.R.id.button1 is the AlertDialog's positive-slot button. The idle lets the
        // click's effects run before the test goes on.
        awaitMessage(key).findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog topMessage() {
        // Searches newest first and returns the first dialog that is still showing and has a
        // message view, or null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.findViewById(android.R.id.message) != null) return dialog;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Address address(double lat, double lng, String line) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAddressLine(0, line);
        address.setLocality("Amsterdam");
        address.setCountryCode("NL");
        return address;
    }

    // ------------------------------------------------------------------ Adyen, which cannot be reached

    /**
     * The hosted page's signature as Adyen checks it: the field names, then their values with "\"
     * and ":" escaped, joined by ":", signed with the HMAC key.
     */
    private String merchantSig(Uri request, String[] fields) throws Exception {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            values.add(request.getQueryParameter(field).replace("\\", "\\\\").replace(":", "\\:"));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is stored as hex in a string resource and decoded to bytes here.
        byte[] key = HexFormat.of().parseHex(mMain.getString(R.string.adyen_ideal_hmac_live));
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        String signed = String.join(":", fields) + ":" + String.join(":", values);
        byte[] sig = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 text on one line so it can be compared with the query value.
        return Base64.encodeToString(sig, Base64.NO_WRAP);
    }

    /** Anna's address has a plus, as addresses may, and the app's clock reads 5 March. */
    private void plusAddressOnFifthOfMarch() throws Exception {
        // The changed user is written to snappyDB under the user id so the app reads the new
        // e-mail. The clock is pinned at 10:00 UTC on that day.
        User anna = Backend.getDefault().getUserManager().getCurrentUser();
        anna.setEmail("anna+taxi@example.com");
        Application.snappyDB.put(anna.getId(), anna);
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2027, 3, 5, 10, 0, DateTimeZone.UTC).getMillis());
    }

    /**
     * Runs after each test, even a failed one, so a pinned clock never leaks into the next test.
     */
    @After
    public void systemClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static String[] withoutIssuer() {
        // Keeps the remaining fields in IDEAL_FIELDS order, as the signature requires.
        return Arrays.stream(IDEAL_FIELDS).filter(field -> !"issuerId".equals(field)).toArray(String[]::new);
    }

    /**
     * What Adyen does once the shopper has authorised the setup: it notifies the backend, then sends the
     * shopper back to the app's callback scheme, which the system delivers to MainActivity.
     */
    private void adyenReturns(String paymentDataId, String method, String details) throws IOException {
        // The notification is built by joining strings, so details must already be valid JSON
        // members; they are inserted unchanged into additionalData.
        String item = "{\"eventCode\":\"AUTHORISATION\",\"success\":\"true\",\"merchantReference\":\"" + paymentDataId
                + "\",\"paymentMethod\":\"" + method + "\",\"additionalData\":{" + details + "}}";
        // The backend acknowledges the notification with the body "[accepted]". The shopper's
        // return is delivered only after that.
        assertEquals("[accepted]", call("", "POST", "adyen/notification",
                "{\"live\":\"false\",\"notificationItems\":[{\"NotificationRequestItem\":" + item + "}]}").body().string());
        returnToApp(paymentDataId, "AUTHORISED");
    }

    /**
     * The shopper cancels on Adyen's page: the set-up's payment data is deleted and the payment list
     * shows again.
     */
    private void cancelSetup(Fragment setup) throws IOException {
        // The id is read under the same bundle key the app uses for payment data.
        String id = setup.requireArguments().getString(mMain.getString(R.string.bundle_paymentdata_id));
        returnToApp(id, "CANCELLED");
        await(() -> paymentList() != null);
        // A cancelled set-up leaves no payment data behind on the server.
        assertEquals(404, api("GET", "paymentData/" + id, null).getAsJsonObject().get("statusCode").getAsInt());
    }

    /** Adyen sends the shopper back to the app's callback scheme, which the system delivers to MainActivity. */
    private void returnToApp(String paymentDataId, String authResult) {
        // newIntent delivers the ACTION_VIEW callback to the running activity, with authResult and
        // merchantReference in the query.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(mMain.getString(R.string.adyen_callback_scheme)
                + "://result?authResult=" + authResult + "&merchantReference=" + paymentDataId)));
        // The app takes the callback; an authorised set-up fetches its payment data two seconds later.
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the main looper clock by two seconds so the delayed fetch for an authorised
        // set-up runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Keeps what the app posts into a WebView, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * The URL and body of the last postUrl call; a later call replaces them.
         */
        String mUrl;
        byte[] mData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            mUrl = url;
            mData = postData;
        }
    }

    // ------------------------------------------------------------------ the backend stand-in

    /** Anna's on-account payment data as the backend holds it, or null. */
    private JsonObject onAccountData() throws IOException {
        // Returns the first payment data item whose data has a debtor, or null when none has.
        for (JsonElement pd : api("GET", "paymentData", null).getAsJsonArray()) {
            if (pd.getAsJsonObject().getAsJsonObject("data").has("debtor")) return pd.getAsJsonObject();
        }
        return null;
    }
}
