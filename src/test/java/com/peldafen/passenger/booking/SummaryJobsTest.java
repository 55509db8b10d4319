/*
 * Robolectric tests that drive the passenger app from login through the order and address screens
 * to FragmentSummary, make its choices (vehicle type, payment method, coupon, flight number,
 * note), tap book, and then read the saved order back through api to check what the backend stored
 * and which screen the app ends on. login sets mMain and mMainController, and watchStripeCards
 * starts recording CustomerSession listeners into mStripeListeners, so every test must start with
 * login, openSummary or olderArgs. Each payment-choice screen asks Stripe for saved cards and
 * waits for that request to be answered; answerStripe answers it, and tapRow then returns to the
 * summary. payThroughStripe puts a proxy PaymentController on the summary that records each
 * confirmation in mStripeConfirms and answers with a succeeded intent. MapRecorder answers every
 * Maps delegate call by reflection so the summary's markers, route line and marker taps can be
 * observed.
 */
package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.OrderManager;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.CouponFragment;
import com.peldafen.passenger.fragments.Fragment3DSWebview;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.FragmentPromotionOverview;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.VehicleFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.events.Event3DSAuth;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentController;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.StripeRepository;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.parsers.PaymentIntentJsonParser;
import com.stripe.android.model.parsers.PaymentMethodJsonParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Booking part 2 (issue 11): the summary reached from the order screen, its choices, the booking
 * and the payment, against the backend stand-in. Each job books a ride from Dam Square to RAI
 * Amsterdam and ends on the order the backend holds and the screen the app shows after it.
 */
@Config(shadows = SummaryJobsTest.ThreadedFilter.class)
public class SummaryJobsTest extends AppTest {
    /** Lets the address suggestions filter on a worker thread, as on a device (Robolectric filters on the caller's). */
    @Implements(Filter.class)
    public static class ThreadedFilter {
    }

    /**
     * Activity under test, set only by login; fragment lookups, dialogs and layOut all go through
     * it, so it is null until a test has logged in.
     */
    private MainActivity mMain;
    /**
     * Kept so tests can drive the lifecycle directly: pause and resume, newIntent for
     * notifications and deep links, and recreate for a screen made anew.
     */
    private ActivityController<MainActivity> mMainController;
    /**
     * CustomerSession listeners recorded by watchStripeCards, oldest first; answerStripe removes
     * index 0, so each payment screen's request is answered exactly once in the order it was made.
     * The copy-on-write list lets await poll it while another thread may be adding.
     */
    private final List<Object> mStripeListeners = new CopyOnWriteArrayList<>();
    /**
     * Confirmation parameters recorded by the PaymentController proxy in payThroughStripe; tests
     * and the proxy itself read index 0, the first confirmation of the booking.
     */
    private final List<ConfirmPaymentIntentParams> mStripeConfirms = new CopyOnWriteArrayList<>();

    @Test
    public void choosesVehicleTypeSeeingItsPrice() throws Exception {
        // Pre-booked ride, so the ride is for tomorrow and the payment is expected to be triggered
        // at pickup time rather than captured at once.
        FragmentSummary summary = openSummary(false);
        // The prices are read straight from the backend, so the expected amount does not depend on
        // how the app parses them; index 1 must be the van, as the next line asserts.
        JsonObject quote = api("GET", "rides/" + summary.mRide.getId() + "/vehicleTypes", null).getAsJsonObject();
        JsonObject van = quote.getAsJsonArray("vehicleTypes").get(1).getAsJsonObject();
        assertEquals("van", van.get("tag").getAsString());
        long vanAmount = van.get("amount").getAsLong();
        assertEquals(2, rows(summary).getAdapter().getItemCount());
        // Amounts are in cents and are divided by 100 before formatting; for example 4550 is shown
        // as priceFormat(45.5, "EUR") in the van row.
        assertEquals(Utils.priceFormat(vanAmount / 100f, "EUR"), text(row(summary, 1), R.id.vehicle_price));

        chooseVehicle(summary, 1);
        assertTrue(row(summary, 1).findViewById(R.id.vehicle_check).isSelected());
        // Cash in the cab needs no online payment step, so book leads straight to the active ride
        // screen.
        choosePayment(summary, method("cash_in_cab"));
        JsonObject ride = ride(booked(book(summary)));
        assertEquals("van", ride.get("vehicleType").getAsString());
        assertEquals(vanAmount, ride.get("amount").getAsLong());
        // A pre-booked ride, not paid on booking, records pickupTime as the moment the payment is
        // taken.
        assertEquals("pickupTime", ride.get("paymentTrigger").getAsString());
    }

    @Test
    public void pricesAnsweredAsTheSummaryClosesAreDropped() throws Exception {
        // Only the vehicle list and its price request matter here; the payment is never chosen.
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // Holding the lock on mBackend across pause and resume keeps the price request raised by
        // resume from being answered inside this block, so the answer arrives only after the
        // screen is back up.
        synchronized (mBackend) { // the prices, asked again on resume, are answered once the screen is up
            mMainController.pause().resume();
        }
        // The answer is handled while the main thread is busy; the summary closes before its list is filled.
        awaitCallsAnswered();
        // commitNow removes the summary synchronously, so its view is gone before the queued price
        // answer is run on the main looper.
        mMain.getSupportFragmentManager().beginTransaction().remove(summary).commitNow();
        // Runs the late price answer; the test passes only if it is handled without touching the
        // destroyed view, which stays null.
        ShadowLooper.idleMainLooper();
        assertNull(summary.getView());
    }

    @Test
    public void reviewsAndEditsTheSummary() throws Exception {
        FragmentSummary summary = openSummary(false);
        // showMap lays the screen out first, because the MapView needs a laid-out view before its
        // pending callback can be handed a map.
        MapRecorder map = showMap(summary);
        // One marker for the pickup and one for the destination, in the order the summary added
        // them.
        assertEquals(2, map.mMarkers.size());
        // The route line is drawn after the route is fetched, so it is awaited; its first point
        // must be the pickup's coordinates.
        await(() -> !map.mLines.isEmpty());
        assertEquals(new LatLng(52.3731, 4.8926), map.mLines.get(0).getPoints().get(0));

        // Index 1 is the second marker added, the destination; tapping it opens address selection
        // for that field.
        map.tap(1);
        pick(awaitFragment(mMain, FragmentAddressSelection.class).requireView(), R.id.destination_address, "Centraal");
        // The edit replaces the summary with a new instance, so the old reference is not reused
        // for the steps that follow.
        FragmentSummary edited = awaitFragment(mMain, FragmentSummary.class);
        // The new summary's ride takes the edited destination only once the chosen place has been
        // resolved, hence the wait.
        await(() -> "Stationsplein, 1012 AB Amsterdam".equals(edited.mRide.getDestination().getAddressLine()));
        // Each dialog edit is asserted inside editInDialog to show its text in the summary field
        // before the booking is made.
        editInDialog(edited, R.id.add_flight_number, "KL1234");
        editInDialog(edited, R.id.add_note, "Meet at gate 4");
        chooseVehicle(edited, 0);
        choosePayment(edited, method("cash_in_cab"));
        JsonObject ride = ride(booked(book(edited)));
        assertEquals("Stationsplein, 1012 AB Amsterdam", ride.getAsJsonObject("destination").get("addressLine").getAsString());
        assertEquals("KL1234", ride.get("flightNumber").getAsString());
        assertEquals("Meet at gate 4", ride.get("note").getAsString());
    }

    @Test
    public void choosesOnAccountPayment() throws Exception {
        FragmentSummary summary = openSummary(false);
        // The on-account method is set up on the backend first; the id it answers is the
        // PaymentData row the next steps pick.
        String debtor = api("POST", "paymentMethods/on_account/setup", "{\"debtorCode\":\"DEBT-1001\"}").getAsJsonObject().get("id").getAsString();
        chooseVehicle(summary, 0);
        // The row is picked by its PaymentData id, not by tag, since on-account payment data sits
        // beside the generic methods in the list.
        choosePayment(summary, item -> item instanceof PaymentData && debtor.equals(((PaymentData) item).getId()));
        // For an on-account choice the summary shows the debtor's name in the payment label
        // instead of a card number.
        assertEquals("Peldafen Consultancy B.V.", text(summary.requireView(), R.id.payment_method));

        JsonObject order = booked(book(summary));
        JsonObject payment = order.getAsJsonObject("payments");
        // The backend books on-account data under its own method id and authorises the payment at
        // booking time.
        assertEquals("pm_on_account", payment.get("paymentMethodId").getAsString());
        assertEquals(debtor, payment.get("paymentDataId").getAsString());
        assertEquals("authorised", payment.get("status").getAsString());
    }

    @Test
    public void appliesCoupon() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // The selected type's amount, in cents, is the base the coupon discount is computed from.
        long amount = summary.getMSelectedVehicleType$passenger().getAmount();
        // A tenth of the amount, truncated to whole cents; for example 2345 gives 2345 * 0.1 =
        // 234.5, stored as 234.
        long discount = (long) (amount * (1000f / 10000));
        // Using the coupon returns to the payment choice, which asks Stripe for saved cards again;
        // answerStripe with no cards answers that second request before a row is tapped.
        enterCoupon(openPayment(summary), "welcome10");
        tapRow(answerStripe(), method("cash_in_cab"));
        // The vehicle row shows the price after the discount; with 2345 and 234 that is
        // priceFormat(21.11, "EUR").
        assertEquals(Utils.priceFormat((amount - discount) / 100f, "EUR"), text(row(summary, 0), R.id.vehicle_price));

        // The order, the ride and the payment must all carry the discounted amount, not the list
        // price.
        JsonObject order = booked(book(summary));
        JsonObject ride = ride(order);
        assertEquals("cp1", ride.get("couponId").getAsString());
        assertEquals(discount, ride.get("couponDiscount").getAsLong());
        assertEquals(amount - discount, ride.get("amount").getAsLong());
        assertEquals(amount - discount, order.getAsJsonObject("payments").get("amount").getAsLong());
    }

    @Test
    public void appliesPromotionVoucher() throws Exception {
        // The order screen reached by login is kept, so the wait below can tell when the promotion
        // has replaced it.
        FragmentOrder first = login();
        // The current order must exist before the notification arrives, so its id can later be
        // compared with the order the promotion starts.
        await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        // Read now; the promotion is expected to start a new current order.
        String firstOrderId = OrderManager.getInstance().getCurrentOrderId();
        // A promotion notification is tapped.
        Parcel parcel = Parcel.obtain();
        for (String field : new String[]{null, "promotions", "10% off your first ride", null}) parcel.writeString(field);
        parcel.writeInt(0);
        parcel.writeString("Welcome");
        parcel.writeString("promotion");
        // Rewinds the parcel so the creator reads from its first value instead of past the end of
        // what was written.
        parcel.setDataPosition(0);
        // Delivered as a new intent to the running activity, as a tapped notification would be.
        mMainController.newIntent(new Intent().putExtra("notification", PushNotificationEvent.CREATOR.createFromParcel(parcel)));
        RecyclerView promotions = awaitFragment(mMain, FragmentPromotionOverview.class).requireView().findViewById(R.id.promotion_list);
        // The list gets its adapter once the promotions have loaded.
        await(() -> promotions.getAdapter() != null);
        // View holders exist only after layout, so without it findViewHolderForAdapterPosition
        // would find no holder.
        layOut();
        promotions.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits both for another screen in the container and for a new current order, since either
        // one alone could be left over from before.
        await(() -> mMain.getSupportFragmentManager().findFragmentById(R.id.container) != first
                && !firstOrderId.equals(OrderManager.getInstance().getCurrentOrderId()));

        // The promotion leads back to an order screen; the summary is reached from that one.
        FragmentSummary summary = summaryFrom(awaitFragment(mMain, FragmentOrder.class), false);
        // The handed-down code is checked a second after the vehicles show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The coupon is active only after the check has been answered, so the vehicle amount read
        // next is not used before then.
        await(summary::getMCouponActive$passenger);
        chooseVehicle(summary, 0);
        long amount = summary.getMSelectedVehicleType$passenger().getAmount();
        choosePayment(summary, method("cash_in_cab"));
        JsonObject ride = ride(booked(book(summary)));
        assertEquals("cp1", ride.get("couponId").getAsString());
        // The promotion's coupon gives the same tenth as before, truncated: for an amount of 2000
        // that is 200.
        assertEquals((long) (amount * (1000f / 10000)), ride.get("couponDiscount").getAsLong());
    }

    @Test
    public void booksRideOnDemand() throws Exception {
        // On demand, the pickup is chosen first and the ride is for now.
        FragmentSummary summary = openSummary(true);
        // The second vehicle type cannot be chosen for an on-demand ride, so its row is disabled.
        assertFalse(row(summary, 1).isEnabled());
        chooseVehicle(summary, 0);
        // Choosing a vehicle shows the time button area of the summary.
        assertEquals(View.VISIBLE, summary.requireView().findViewById(R.id.time_button_container).getVisibility());
        choosePayment(summary, method("cash_in_cab"));

        // book reads the order id before tapping, since a booking may make another order current.
        String orderId = book(summary);
        JsonObject order = booked(orderId);
        // An on-demand booking is processed at once: the ride is matching a driver, it carries a
        // foreignId, and the payment is already captured.
        assertEquals("processed", order.get("status").getAsString());
        JsonObject ride = ride(order);
        assertEquals("matching", ride.get("status").getAsString());
        assertTrue(ride.get("onDemand").getAsBoolean());
        assertNotNull(ride.get("foreignId"));
        assertEquals("captured", order.getAsJsonObject("payments").get("status").getAsString());

        // A second booking, from the drawer's order screen, makes an order of its own.
        ((DrawerLayout) mMain.findViewById(R.id.rootview)).openDrawer(GravityCompat.START, false);
        ((NavigationView) mMain.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_order, 0);
        // The order screen reached from the drawer leads to a second summary of its own.
        FragmentSummary second = summaryFrom(awaitFragment(mMain, FragmentOrder.class), true);
        chooseVehicle(second, 0);
        choosePayment(second, method("cash_in_cab"));
        // A distinct order id and a distinct ride id show that the second booking did not reuse
        // the first order.
        String secondId = book(second);
        assertNotEquals(orderId, secondId);
        assertNotEquals(ride.get("id"), ride(booked(secondId)).get("id"));
    }

    @Test
    public void paysNothingWhenTheCouponCoversTheFare() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // This code covers the whole fare, which leaves nothing to pay.
        enterCoupon(openPayment(summary), "FREERIDE");
        // The cash row is still tapped, as a method is required to book, but the payment below is
        // recorded as a coupon payment.
        tapRow(answerStripe(), method("cash_in_cab"));

        JsonObject order = booked(book(summary));
        JsonObject payment = order.getAsJsonObject("payments");
        assertEquals("pm_coupon", payment.get("paymentMethodId").getAsString());
        // A covered fare stores an amount of "0" and marks the payment completed without any
        // online step.
        assertEquals("0", payment.get("amount").getAsString());
        assertEquals("completed", payment.get("status").getAsString());
        assertEquals("0", ride(order).get("amount").getAsString());
    }

    @Test
    public void paysByCardThroughStripe() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // A real Stripe PaymentMethod model parsed with the library's own parser, so the payment
        // list can show it like a card Stripe returned.
        com.stripe.android.model.PaymentMethod card = new PaymentMethodJsonParser().parse(new JSONObject(
                "{\"id\":\"pm_card_visa\",\"object\":\"payment_method\",\"type\":\"card\",\"created\":1,\"livemode\":false,"
                        + "\"card\":{\"brand\":\"visa\",\"last4\":\"4242\",\"exp_month\":12,\"exp_year\":2030}}"));
        // The card is handed to the payment screen as a saved Stripe card, and the row is matched
        // by identity, the very object passed.
        tapRow(openPayment(summary, card), item -> item == card);
        // The label masks all but the card's last four digits.
        assertEquals("**** **** **** 4242", text(summary.requireView(), R.id.payment_method));

        // payThroughStripe swaps in the proxy controller and completes the booking with a
        // succeeded payment intent.
        String orderId = payThroughStripe(summary);
        // The confirmation is made with the chosen card's id, read from the params the proxy
        // recorded.
        assertEquals("pm_card_visa", mStripeConfirms.get(0).getPaymentMethodId());
        // On the backend the order's payment is booked under the direct Stripe method.
        assertEquals("pm_stripe_direct", booked(orderId).getAsJsonObject("payments").get("paymentMethodId").getAsString());
    }

    @Test
    public void paysWithIdealThroughStripe() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // iDEAL is picked by tag from the generic methods, not from the saved cards.
        choosePayment(summary, method("stripe_ideal"));

        String orderId = payThroughStripe(summary);
        // For iDEAL, no card id is sent; instead the confirmation creates a payment method whose
        // type code is ideal.
        assertEquals("ideal", mStripeConfirms.get(0).getPaymentMethodCreateParams().getTypeCode());
        assertEquals("pm_stripe_ideal", booked(orderId).getAsJsonObject("payments").get("paymentMethodId").getAsString());
    }

    @Test
    public void paysWithIdealThroughAdyen() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // pd3 is the saved bank payment data; booking with it opens a bank list instead of paying
        // at once.
        choosePayment(summary, item -> item instanceof PaymentData && "pd3".equals(((PaymentData) item).getId()));
        String orderId = book(summary);

        // The first bank is chosen; the clicked view may be null because the list's click handler
        // is given only the position.
        ListView banks = awaitFragment(mMain, IdealBankSelectFragment.class).requireView().findViewById(R.id.ideal_banks_list);
        banks.performItemClick(null, 0, 0);
        // After the bank is chosen, the setup screen shows and the bank page is started as a
        // separate activity.
        awaitFragment(mMain, IdealSetupFragment.class);
        // The started activity's URI must carry the order id as merchantReference in its query.
        Intent bankPage = shadowOf(mMain).getNextStartedActivity();
        assertTrue(bankPage.getData().getQuery().contains("merchantReference=" + orderId));
        // The bank sends the passenger back to the app.
        mMainController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("passengeradyen://payment?authResult=AUTHORISED")));

        // After the return intent with an authorised result, the backend holds the payment for pd3
        // as captured.
        JsonObject payment = booked(orderId).getAsJsonObject("payments");
        assertEquals("pd3", payment.get("paymentDataId").getAsString());
        assertEquals("captured", payment.get("status").getAsString());
    }

    @Test
    public void authorisesCardWith3DSecure() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // pd2 is a saved card whose payment needs the 3-D Secure challenge before the booking goes
        // on.
        choosePayment(summary, item -> item instanceof PaymentData && "pd2".equals(((PaymentData) item).getId()));
        String orderId = book(summary);

        // The challenge opens in a web view fragment whose arguments hold the MD value for this
        // payment.
        Fragment3DSWebview challenge = awaitFragment(mMain, Fragment3DSWebview.class);
        View page = challenge.requireView().findViewById(R.id.webview);
        // The MD is read under the key the app stores it with, so the answer posted next matches
        // this payment.
        String md = challenge.requireArguments().getString(challenge.getString(R.string.bundle_md));
        // The issuer's page posts MD and PaRes back to the return address.
        shadowOf((android.webkit.WebView) page).getWebViewClient()
                .shouldOverrideUrlLoading((android.webkit.WebView) page, "https://payments.example?MD=" + md + "&PaRes=PaRes-" + md);

        // Once the web view client has taken the return address, the payment is authorised for
        // pd2.
        JsonObject payment = booked(orderId).getAsJsonObject("payments");
        assertEquals("pd2", payment.get("paymentDataId").getAsString());
        assertEquals("authorised", payment.get("status").getAsString());
        // The issuer's answer is used once, not sent again by a later summary.
        assertNull(EventBus.getDefault().getStickyEvent(Event3DSAuth.class));
    }

    @Test
    public void stopsWhenTheCardIsRefused() throws Exception {
        // On demand, so the payment is attempted at booking time, when the refusal shows.
        FragmentSummary summary = openSummary(true);
        // The saved card has expired since it was added, so the issuer refuses it.
        api("PATCH", "paymentData/pd1", "{\"data\":{\"card\":{\"number\":\"1111\",\"expiryMonth\":\"10\",\"expiryYear\":\"2020\"}}}");
        // The PATCH above has already changed pd1's card before it is chosen, so the booking tries
        // the refused card.
        chooseVehicle(summary, 0);
        choosePayment(summary, item -> item instanceof PaymentData && "pd1".equals(((PaymentData) item).getId()));
        // Booking starts, but the refusal must stop it before any active ride screen.
        String orderId = book(summary);
        // Waits for the app's own AlertDialog with the payment_failed text; other dialogs or other
        // texts do not end the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && summary.getString("payment_failed").equals(messageOf(ShadowDialog.getLatestDialog())));
        // The order is read without includes; it stays new because the refused payment never
        // completed the booking.
        assertEquals("new", api("GET", "orders/" + orderId, null).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void addsTheMethodsTransactionCosts() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        // The base amount, in cents, before the method's costs are added.
        long amount = summary.getMSelectedVehicleType$passenger().getAmount();
        // The card in the taxi costs 3% and 0.50 (the stand-in's methods have no costs).
        await(() -> ReflectionHelpers.getField(summary, "mPaymentMethods") != null);
        // The costs are set on the summary's own PaymentMethod objects, so the summary adds them
        // when this method is chosen.
        for (PaymentMethod method : ReflectionHelpers.<List<PaymentMethod>>getField(summary, "mPaymentMethods")) {
            if ("creditcard_in_cab".equals(method.getTag())) {
                method.setTransactionPercentage(3L);
                method.setTransactionCosts(50L);
            }
        }
        choosePayment(summary, method("creditcard_in_cab"));
        // Expected amount is the base plus 3% rounded plus 50 cents; for example 2000 gives 2000 +
        // 60 + 50 = 2110.
        assertEquals(amount + Math.round(amount * 0.03) + 50, ride(booked(book(summary))).get("amount").getAsLong());
    }

    @Test
    public void refusesHarmlessMistakes() throws Exception {
        FragmentSummary summary = openSummary(false);
        // Without a vehicle type the book button does nothing.
        click(summary.requireView(), R.id.book_button);
        // With a vehicle chosen but no payment, book shows the error_no_payment_method dialog
        // instead of booking.
        chooseVehicle(summary, 0);
        click(summary.requireView(), R.id.book_button);
        assertEquals(summary.getString("error_no_payment_method"), messageOf(ShadowDialog.getLatestDialog()));

        // An unknown code leaves the bottom container hidden, so enterCoupon does not tap use; the
        // field shows coupon_unavailable as its hint.
        CouponFragment coupon = enterCoupon(openPayment(summary), "NOPE");
        assertEquals(coupon.getString("coupon_unavailable"), ((TextView) coupon.requireView().findViewById(R.id.code)).getHint().toString());
        // The order is read with its rides and payments to show that neither failed step saved
        // anything.
        JsonObject order = api("GET", "orders/" + OrderManager.getInstance().getCurrentOrderId() + "?filter="
                + URLEncoder.encode("{\"include\":[\"rides\",\"payments\"]}", StandardCharsets.UTF_8), null).getAsJsonObject();
        // No vehicle type on the ride and no payments on the order: the refused taps changed
        // nothing on the backend.
        assertNull(ride(order).get("vehicleType"));
        assertNull(order.get("payments"));
    }

    @Test
    public void dropsACouponAnswerForAScreenThatWasMadeAnew() throws Exception {
        FragmentSummary summary = openSummary(false);
        chooseVehicle(summary, 0);
        ListView payments = openPayment(summary);
        // The payment list's footer is a view only after layout, so the coupon container cannot be
        // clicked before it.
        layOut();
        click(payments, R.id.coupon_container);
        CouponFragment coupon = awaitFragment(mMain, CouponFragment.class);
        TextView field = coupon.requireView().findViewById(R.id.code);
        field.requestFocus();
        field.setText("welcome10");
        // Validation starts a backend request; the answer is still pending when the activity is
        // recreated.
        coupon.requireView().findViewById(R.id.button_validate).performClick();
        // The phone is turned while the code is checked, so the screen is made anew.
        mMainController.recreate();
        // Waits until the answer has reached the old CouponFragment instance; the test fails if
        // handling it on the detached screen throws.
        await(() -> ReflectionHelpers.getField(coupon, "mCoupon") != null);
    }

    @Test
    public void olderBookingScreensOpenByTheirKeys() throws Exception {
        // Logs in and gathers a real order and ride for the older screens' arguments.
        Bundle args = olderArgs();
        // Map.of gives no iteration order, so the three screens open in any order, each replacing
        // the last.
        Map<Integer, Class<?>> screens = Map.of(R.string.nav_order_fragment, OrderFragment.class,
                R.string.nav_vehicle_fragment, VehicleFragment.class, R.string.nav_ordersummary_fragment, OrderSummaryFragment.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            // Each post gets a fresh Bundle from the same arguments, so one screen's changes to
            // its Bundle do not reach the next.
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, screen.getKey(), R.id.container, null, true, new Bundle(args)));
            await(() -> screen.getValue().isInstance(mMain.getSupportFragmentManager().findFragmentById(R.id.container)));
            // A view shows that the screen opened with these arguments was created, not only
            // added.
            assertNotNull(mMain.getSupportFragmentManager().findFragmentById(R.id.container).getView());
        }
    }

    @Test
    public void olderSummaryCountsItsCouponOnce() throws Exception {
        Bundle args = olderArgs();
        // A fixed price makes the summary show the price from the arguments, 1200 cents.
        args.putBoolean(mMain.getString(R.string.bundle_fixed_price), true);
        OrderSummaryFragment summary = openOlder(R.string.nav_ordersummary_fragment, OrderSummaryFragment.class, args);
        // The price shows once the payment methods are there, and the ride once it holds the price.
        await(() -> Utils.priceFormat(12f, "EUR").equals(text(summary.requireView(), R.id.summary_price)));
        // The ride is saved with a calculated amount only after the price is shown; "1200" is the
        // argument price in cents, as a string.
        await(() -> {
            Ride ride = ReflectionHelpers.getField(summary, "mRide");
            return ride != null && "1200".equals(ride.getCalculatedAmount());
        });
        // Opens the coupon screen from the older summary.
        click(summary.requireView(), R.id.coupon_container);
        CouponFragment coupon = awaitFragment(mMain, CouponFragment.class);
        TextView code = coupon.requireView().findViewById(R.id.code);
        code.requestFocus();
        code.setText("FIVEOFF");
        click(coupon.requireView(), R.id.button_validate);
        // The bottom container shows once the code is valid; use is tapped only after that.
        await(() -> coupon.requireView().findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE);
        click(coupon.requireView(), R.id.button_use);
        // 12.00 less the 5.00 of this code gives 7.00; the coupon is applied once, not again on
        // the already reduced price.
        assertEquals(Utils.priceFormat(7f, "EUR"), text(summary.requireView(), R.id.summary_price));

        // No payment method yet: the ride is saved first, at the price shown and under its coupon.
        click(summary.requireView(), R.id.confirm_button);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && summary.getString("error_no_payment_method").equals(messageOf(ShadowDialog.getLatestDialog())));
        // The saved ride holds 700 cents, the price shown, under the coupon's id cp2.
        JsonObject ride = api("GET", "rides/" + args.getString(mMain.getString(R.string.bundle_rideid)), null).getAsJsonObject();
        assertEquals(700, ride.get("amount").getAsLong());
        assertEquals("cp2", ride.get("couponId").getAsString());

        // Tapping the coupon area again removes the coupon, so the shown price is back to the full
        // 12.00.
        click(summary.requireView(), R.id.coupon_container);
        assertEquals(Utils.priceFormat(12f, "EUR"), text(summary.requireView(), R.id.summary_price));
    }

    @Test
    public void olderBookingScreensAnswerAFailureAndBack() throws Exception {
        Bundle args = olderArgs();
        // An id the backend does not know makes loading the ride fail.
        args.putString(mMain.getString(R.string.bundle_rideid), "no-such-ride");
        OrderSummaryFragment summary = openOlder(R.string.nav_ordersummary_fragment, OrderSummaryFragment.class, args);
        // The error is shown and the ride loader is gone, so the failure is fully handled rather
        // than still loading.
        await(() -> summary.isErrorShowing() && !summary.isLoaderShowing("loading_ride"));

        // Back on the pickup step, before any time picker was made: the app asks to close.
        openOlder(R.string.nav_order_fragment, OrderFragment.class, new Bundle());
        // Back is posted to the pickup step while no time picker has been made yet.
        EventBus.getDefault().post(new OrderBackEvent(false));
        // This dialog is the framework's AlertDialog, not the AppCompat one the summary uses.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && mMain.getString("close_app").equals(messageOf(ShadowDialog.getLatestDialog())));
    }

    /** Logs anna in; the arguments the older booking screens take: her current order's ride, a taxi at 12 euros. */
    private Bundle olderArgs() throws Exception {
        // login sets up the activity, which every later step uses.
        login();
        await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        String orderId = OrderManager.getInstance().getCurrentOrderId();
        // The order is read with its rides included so ride() can take the first ride's id.
        String rideId = ride(api("GET", "orders/" + orderId + "?filter="
                + URLEncoder.encode("{\"include\":\"rides\"}", StandardCharsets.UTF_8), null).getAsJsonObject()).get("id").getAsString();
        Bundle args = new Bundle();
        args.putString(mMain.getString(R.string.bundle_orderid), orderId);
        args.putString(mMain.getString(R.string.bundle_rideid), rideId);
        args.putString(mMain.getString(R.string.bundle_vehicle_type), "taxi");
        // The price is in cents: 1200 is the 12.00 the older summary shows.
        args.putLong(mMain.getString(R.string.bundle_price), 1200);
        args.putString(mMain.getString(R.string.bundle_currency_code), "EUR");
        return args;
    }

    /** Opens an older booking screen by its key, as the navigation does. */
    private <T extends androidx.fragment.app.Fragment> T openOlder(int key, Class<T> type, Bundle args) {
        // Posted sticky, so the activity's subscriber receives it even when it registers after the
        // post; the screen is awaited in the container.
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, key, R.id.container, null, true, args));
        return awaitFragment(mMain, type);
    }

    // ------------------------------------------------------------------ the way to the summary

    /** Logs anna in by e-mail and waits for the order screen. */
    private FragmentOrder login() throws Exception {
        // The login activity is set up first, and loginIntent turns it into the intent
        // MainActivity starts with; the controller is kept for lifecycle steps.
        mMainController = Robolectric.buildActivity(MainActivity.class, loginIntent(Robolectric.buildActivity(LoginActivity.class).setup().get())).setup();
        mMain = mMainController.get();
        // Must run before any payment screen asks Stripe for cards, or that request's listener
        // would not be recorded and answerStripe would wait forever.
        watchStripeCards();
        return awaitFragment(mMain, FragmentOrder.class);
    }

    /**
     * Goes from the order screen to the summary of a ride from Dam Square to RAI Amsterdam: on
     * demand (pickup first; the taxi nearby makes it "now"), or pre-booked for tomorrow.
     */
    private FragmentSummary openSummary(boolean onDemand) throws Exception {
        // Every summary test starts from a fresh login.
        return summaryFrom(login(), onDemand);
    }

    /**
     * Fills in the pickup, time and destination on the given order screen and returns the summary
     * it leads to.
     */
    private FragmentSummary summaryFrom(FragmentOrder order, boolean onDemand) throws Exception {
        // The screen's ride, which the backend makes after the order (a current order alone may be an older one).
        await(() -> ReflectionHelpers.getField(order, "mRide") != null);
        // Set in both branches; each path reaches address selection in its own way.
        FragmentAddressSelection addresses;
        // On demand: the pickup is set first and the time shows Now before the destination is
        // picked.
        if (onDemand) {
            // Tapping the destination field opens address selection.
            click(order.requireView(), R.id.destination_address);
            addresses = awaitFragment(mMain, FragmentAddressSelection.class);
            pick(addresses.requireView(), R.id.pickup_address, "Dam Square");
            // What a user sees before the next tap: the place in the field and "Now" (the screen may open with it).
            await(() -> "Dam, 1012 JS Amsterdam".equals(text(addresses.requireView(), R.id.pickup_address))
                    && "Now".equals(text(addresses.requireView(), R.id.pickup_time)));
            // Picking the destination last completes the ride, which opens the summary.
            pick(addresses.requireView(), R.id.destination_address, "RAI");
        } else {
            // Pre-booked: the time picker is opened from the order screen and set to tomorrow.
            click(order.requireView(), R.id.pickup_time_text);
            // The date and confirm controls can be used only once the container is visible.
            await(() -> order.requireView().findViewById(R.id.pickup_time_container).getVisibility() == View.VISIBLE);
            click(order.requireView(), R.id.pickup_date);
            // The latest dialog is the date picker opened by the tap before.
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            java.time.LocalDate tomorrow = java.time.LocalDate.now().plusDays(1);
            // The picker's months count from 0, so the LocalDate month is lowered by one: March,
            // 3, is passed as 2.
            date.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the time opens address selection with the destination field to fill.
            click(order.requireView(), R.id.confirm_pickup_time);
            addresses = awaitFragment(mMain, FragmentAddressSelection.class);
            // The destination is picked first on this path, and its place must be set before the
            // pickup is picked.
            pick(addresses.requireView(), R.id.destination_address, "RAI");
            await(() -> addresses.getMDestinationAddress() != null);
            pick(addresses.requireView(), R.id.pickup_address, "Dam Square");
        }
        // The summary appears once both addresses are set.
        FragmentSummary summary = awaitFragment(mMain, FragmentSummary.class);
        // rows() lays the screen out; the list gets its adapter once the vehicle prices are there,
        // so callers can read rows at once.
        await(() -> rows(summary).getAdapter() != null);
        return summary;
    }

    /** Types into an address field and taps the first place it suggests. */
    private static void pick(View root, int id, String text) {
        // Fills an address field and picks its first suggestion; the field must have focus for
        // suggestions to show.
        CustomAutoComplete field = root.findViewById(id);
        field.requestFocus();
        field.setText(text);
        // Moves the main looper clock a second so delayed work started by the new text runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for this text's suggestions, not those of what the field held before.
        await(() -> field.getAdapter().getCount() > 0 && ((AutocompletePrediction) field.getAdapter().getItem(0))
                .getFullText(null).toString().toLowerCase().contains(text.toLowerCase()));
        // Calls the click listener directly with position 0; the parent and view are null, as the
        // listener uses only the position.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    // ------------------------------------------------------------------ the summary's choices

    private RecyclerView rows(FragmentSummary summary) {
        // Lays out before each lookup so view holders exist for the rows now shown.
        layOut();
        return summary.requireView().findViewById(R.id.vehicle_list);
    }

    private View row(FragmentSummary summary, int position) {
        // Only rows laid out within the 720 by 1280 screen have a holder at their position.
        return rows(summary).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps a vehicle row and runs the main looper so the selection and price updates are applied
     * before the next step.
     */
    private void chooseVehicle(FragmentSummary summary, int position) {
        row(summary, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a field of the summary, types into the dialog it opens and confirms. */
    private static void editInDialog(FragmentSummary summary, int id, String text) {
        // The tap opens an AlertDialog, which is the latest one shown.
        click(summary.requireView(), id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's view tree takes the text.
        firstOf(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the positive button's change reaches the summary before the field is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The summary field must now show exactly the typed text.
        assertEquals(text, text(summary.requireView(), id));
    }

    /** Opens the payment choice in ordering mode; Stripe answers the customer's saved cards. */
    private ListView openPayment(FragmentSummary summary, com.stripe.android.model.PaymentMethod... cards) {
        // Opens the payment choice from the summary's edit control.
        click(summary.requireView(), R.id.payment_method_edit);
        // The new screen's request for saved cards is answered with the given cards, or none.
        return answerStripe(cards);
    }

    private ListView answerStripe(com.stripe.android.model.PaymentMethod... cards) {
        // The payment settings screen must be showing before its Stripe request can be answered.
        PaymentSettingsFragment settings = awaitFragment(mMain, PaymentSettingsFragment.class);
        // Waits for the screen's card request to be recorded by watchStripeCards.
        await(() -> !mStripeListeners.isEmpty());
        ((CustomerSession.PaymentMethodsRetrievalListener) mStripeListeners.remove(0)).onPaymentMethodsRetrieved(Arrays.asList(cards));
        // The list gets its adapter only after the cards are answered, so the wait below also
        // waits for the answer to be handled.
        ListView list = settings.requireView().findViewById(R.id.payment_mothodlist);
        await(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Tests each row's item in turn and clicks the first that matches; the view is null, as the
     * click handler uses the position.
     */
    private void tapRow(ListView list, Predicate<Object> row) {
        for (int i = 0; i < list.getCount(); i++) {
            if (row.test(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                // Choosing a method returns to a summary; waiting here makes the caller's next
                // step run on it.
                awaitFragment(mMain, FragmentSummary.class);
                return;
            }
        }
        // No row matched, so the test fails here instead of later on an unchosen payment.
        throw new AssertionError("no such payment row");
    }

    /**
     * Shorthand for opening the payment choice with no saved cards and tapping the matching row.
     */
    private void choosePayment(FragmentSummary summary, Predicate<Object> row) {
        tapRow(openPayment(summary), row);
    }

    /**
     * Matches only the generic PaymentMethod rows with this tag; PaymentData and Stripe card rows
     * never match.
     */
    private static Predicate<Object> method(String tag) {
        return item -> item instanceof PaymentMethod && tag.equals(((PaymentMethod) item).getTag());
    }

    /** Enters a coupon code from the payment choice's footer, validates it and, when valid, uses it. */
    private CouponFragment enterCoupon(ListView payments, String code) {
        // The footer with the coupon container is a view only after layout.
        layOut();
        click(payments, R.id.coupon_container);
        CouponFragment coupon = awaitFragment(mMain, CouponFragment.class);
        TextView field = coupon.requireView().findViewById(R.id.code);
        field.requestFocus();
        field.setText(code);
        click(coupon.requireView(), R.id.button_validate);
        // Waits until the validation loader is hidden, whether the code was accepted or not.
        await(() -> !coupon.isLoaderShowing("loading"));
        // The bottom container is shown only for a valid code, so use is tapped only then and an
        // invalid code leaves the coupon screen open.
        if (coupon.requireView().findViewById(R.id.bottom_container).getVisibility() == View.VISIBLE) {
            click(coupon.requireView(), R.id.button_use);
        }
        return coupon;
    }

    // ------------------------------------------------------------------ booking and paying

    /** Taps the book button; gives the order id. */
    private String book(FragmentSummary summary) {
        // Read before the tap, since the booking may make another order current; callers use this
        // id to read the order back.
        String orderId = OrderManager.getInstance().getCurrentOrderId();
        click(summary.requireView(), R.id.book_button);
        return orderId;
    }

    /** Waits for the active ride screen the booking ends on, for the booked ride; reads the order from the backend. */
    private JsonObject booked(String orderId) throws Exception {
        // The booking ends on the active ride screen, so waiting for it waits for the booking
        // itself.
        ActiveRideFragment active = awaitFragment(mMain, ActiveRideFragment.class);
        // The order is read with its rides and payments so callers can check all three.
        JsonObject order = api("GET", "orders/" + orderId + "?filter="
                + URLEncoder.encode("{\"include\":[\"rides\",\"payments\"]}", StandardCharsets.UTF_8), null).getAsJsonObject();
        // Every successful booking leaves the order processed.
        assertEquals("processed", order.get("status").getAsString());
        Ride shown = (Ride) active.requireArguments().getSerializable(mMain.getString(R.string.bundle_ride));
        // The ride in the screen's arguments must be the one the order holds, not an older ride.
        assertEquals(ride(order).get("id").getAsString(), shown.getId());
        return order;
    }

    /**
     * The order's first ride; every order in these tests holds one ride.
     */
    private static JsonObject ride(JsonObject order) {
        return order.getAsJsonArray("rides").get(0).getAsJsonObject();
    }

    /**
     * Books with Stripe standing in for its servers: the confirmation is kept, and the result that
     * comes back to the summary is a succeeded payment intent.
     */
    private String payThroughStripe(FragmentSummary summary) throws Exception {
        // A PaymentController proxy replaces the real one, so no request leaves the test.
        PaymentController controller = (PaymentController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PaymentController.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // args[1] is the ConfirmPaymentIntentParams; recording it lets the test
                        // check the card or iDEAL data and the client secret.
                        case "startConfirmAndAuth":
                            mStripeConfirms.add((ConfirmPaymentIntentParams) args[1]);
                            return null;
                        // Returning true makes Stripe pass the activity result to
                        // handlePaymentResult below.
                        case "shouldHandlePaymentResult":
                            return true;
                        case "handlePaymentResult":
                            // The succeeded intent reuses the recorded client secret, so it
                            // matches the payment the app asked to confirm; it needs a
                            // confirmation first, or get(0) throws.
                            JSONObject intent = new JSONObject().put("id", "pi_1").put("object", "payment_intent")
                                    .put("status", "succeeded").put("created", 1).put("livemode", false)
                                    .put("client_secret", mStripeConfirms.get(0).getClientSecret());
                            @SuppressWarnings("unchecked")
                            ApiResultCallback<PaymentIntentResult> callback = (ApiResultCallback<PaymentIntentResult>) args[1];
                            // Answers the summary's callback at once with the parsed intent.
                            callback.onSuccess(new PaymentIntentResult(new PaymentIntentJsonParser().parse(intent), 1, null));
                            return null;
                        default:
                            // Other methods of the interface get false for a boolean return, since
                            // null cannot be unboxed to a primitive, and null otherwise.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // The repository proxy answers every call with null.
        StripeRepository servers = (StripeRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StripeRepository.class}, (proxy, method, args) -> null);
        // The summary's Stripe client is replaced before booking, so the confirmation goes to the
        // proxies above.
        summary.stripe = new Stripe(servers, controller, "pk_test_passenger", null);

        String orderId = book(summary);
        // Confirmation starts only after the backend has made the payment and given its client
        // secret.
        await(() -> !mStripeConfirms.isEmpty());
        JsonObject payment = api("GET", "orders/" + orderId + "/payments", null).getAsJsonObject();
        // The app must confirm with the client secret of the payment the backend made for this
        // order.
        assertEquals(payment.get("clientSecret").getAsString(), mStripeConfirms.get(0).getClientSecret());
        // Hands the summary an activity result as if the payment screen had returned; the
        // controller answers with the succeeded intent.
        summary.onActivityResult(50000, Activity.RESULT_OK, new Intent());
        return orderId;
    }

    // ------------------------------------------------------------------ what stands in for the libraries' services

    /** Keeps the listeners that ask Stripe for the customer's saved cards, so a test can answer them. */
    private void watchStripeCards() throws Exception {
        // CustomerSession keeps its listeners in a private field; it is opened by reflection.
        Field listeners = CustomerSession.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Replaces the session's map with one whose put also records each listener, so every later
        // card request can be answered by a test.
        listeners.set(CustomerSession.getInstance(), new HashMap<String, Object>() {
            @Override
            public Object put(String key, Object listener) {
                mStripeListeners.add(listener);
                // The listener is still stored, so the session can find it as before.
                return super.put(key, listener);
            }
        });
    }

    /** Lays the screen out at phone size, as a frame would. */
    private void layOut() {
        // Measures and lays out the whole window at a fixed 720 by 1280, so lists create rows and
        // views get their size.
        View root = mMain.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Hands the summary's map callback a map, as the Maps renderer would. */
    private MapRecorder showMap(FragmentSummary summary) throws Exception {
        // The MapView needs layout before its callback is handed a map.
        layOut();
        MapRecorder map = handMap(summary.requireView().findViewById(R.id.map_view), new MapRecorder());
        // Runs the work the map callback posted, such as adding markers.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** Hands the map view's pending callback the given stand-in's map, as the Maps renderer would. */
    static <T extends MapRecorder> T handMap(MapView view, T map) throws Exception {
        // Takes MapView's first declared field as the helper that holds the pending map callbacks.
        Field helper = MapView.class.getDeclaredFields()[0];
        helper.setAccessible(true);
        Object callbacks = helper.get(view);
        // Looks in that helper for its list-typed field, the queue of pending callbacks.
        for (Field field : callbacks.getClass().getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                // The last pending callback, the most recent request for the map, gets the map.
                List<?> pending = (List<?>) field.get(callbacks);
                ((OnMapReadyCallback) pending.get(pending.size() - 1)).onMapReady(map.map());
                return map;
            }
        }
        // No list field in the helper, so no callback could be handed the map.
        throw new AssertionError("no map callback");
    }

    /** The Maps renderer's part: a map that draws nothing and keeps the markers and lines it is given. */
    static class MapRecorder implements InvocationHandler {
        /**
         * Marker options in the order they were added; index 0 is the first marker.
         */
        final List<MarkerOptions> mMarkers = new ArrayList<>();
        /**
         * Copy-on-write because tests await it while lines may be added.
         */
        final List<PolylineOptions> mLines = new CopyOnWriteArrayList<>();
        /**
         * Marker proxies at the same index as mMarkers, used by tap.
         */
        private final List<Object> mMarkerDelegates = new ArrayList<>();
        /**
         * Keyed by identity, so the lookup in getPosition never calls back into the proxy's own
         * equals or hashCode.
         */
        private final Map<Object, LatLng> mPositions = new IdentityHashMap<>();
        /**
         * The listener the map code registered; tap calls it.
         */
        private Object mMarkerClicks;

        /**
         * Hands BitmapDescriptorFactory and CameraUpdateFactory delegates through their static
         * one-interface, void setup methods, so their static calls work without a map renderer.
         */
        GoogleMap map() throws Exception {
            for (Class<?> factory : new Class<?>[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
                for (Method init : factory.getMethods()) {
                    if (init.getReturnType() == void.class && init.getParameterCount() == 1 && init.getParameterTypes()[0].isInterface()) {
                        init.invoke(null, delegate(init.getParameterTypes()[0]));
                    }
                }
            }
            // The map the callback receives wraps a delegate proxy answered by this same handler.
            return new GoogleMap((IGoogleMapDelegate) delegate(IGoogleMapDelegate.class));
        }

        /**
         * Every delegate, of any interface, is answered by this same recorder, so markers and
         * lines share its lists.
         */
        private Object delegate(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // The return type decides the default answer below for calls not handled by name.
            Class<?> type = method.getReturnType();
            switch (method.getName()) {
                case "hashCode":
                    // Identity hash, so each proxy has a steady hash without calling into itself.
                    return System.identityHashCode(proxy);
                case "toString":
                    return "map stand-in";
                case "addMarker":
                    // The marker is a new proxy of addMarker's return type, recorded with its
                    // options and position.
                    Object marker = delegate(type);
                    mMarkers.add((MarkerOptions) args[0]);
                    mMarkerDelegates.add(marker);
                    mPositions.put(marker, ((MarkerOptions) args[0]).getPosition());
                    return marker;
                case "addPolyline":
                    mLines.add((PolylineOptions) args[0]);
                    // The line is recorded and a new proxy is returned for it.
                    return delegate(type);
                case "setOnMarkerClickListener":
                    mMarkerClicks = args[0];
                    return null;
                case "getPosition":
                    // Answers the position recorded when this marker was added, or null for any
                    // other proxy.
                    return mPositions.get(proxy);
                default:
                    break;
            }
            // A delegate's equality test (e.g. one marker against another) is identity.
            if (type == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
            // Calls that return an interface get another delegate, so chained calls on the result
            // keep working.
            if (type.isInterface()) return delegate(type);
            // Primitive returns get zero, since a null return cannot be unboxed.
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            if (type == long.class) return 0L;
            if (type == double.class) return 0d;
            // Other object returns are null.
            return null;
        }

        /** Taps the marker added at this index. */
        void tap(int index) throws Exception {
            // The marker proxy at this index, in the order the markers were added.
            Object marker = mMarkerDelegates.get(index);
            // Finds the listener's click method: boolean, one parameter the marker fits, excluding
            // equals(Object), which also takes one argument and returns boolean.
            for (Method onClick : mMarkerClicks.getClass().getMethods()) {
                if (onClick.getReturnType() == boolean.class && onClick.getParameterCount() == 1
                        && onClick.getParameterTypes()[0].isInstance(marker) && onClick.getParameterTypes()[0] != Object.class) {
                    // The method may be declared on a class the test cannot reach, so access is
                    // forced.
                    onClick.setAccessible(true);
                    onClick.invoke(mMarkerClicks, marker);
                    // Runs what the click posted, such as opening address selection.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            // The listener has no method taking a marker, so the tap cannot be delivered.
            throw new AssertionError("no marker listener");
        }
    }

    // ------------------------------------------------------------------ small helpers

    private static String messageOf(android.app.Dialog dialog) {
        // Reads the dialog's text from the framework's message view; callers compare it with the
        // app's own strings.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Asks the backend stand-in as the logged-in user. */
}
