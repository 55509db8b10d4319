package com.peldafen.passenger.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.OrderManager;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.fragments.CameraChangeRunnable;
import com.peldafen.passenger.fragments.FragmentAddSavedPlace;
import com.peldafen.passenger.fragments.FragmentAddressMapSelection;
import com.peldafen.passenger.fragments.FragmentAddressSelection;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.FragmentSavedPlaces;
import com.peldafen.passenger.fragments.FragmentSummary;
import com.peldafen.passenger.fragments.LoginEmailFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.MapFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

/**
 * Booking part 1 (issue 10): the pickup, destination and time of a ride on the order screen
 * (FragmentOrder) and the address screens it opens. The ride reaches the backend stand-in when the
 * summary screen asks for its prices (PATCH rides/{id}), so the jobs that end there check that.
 */
@Config(shadows = Booking1JobsTest.ShadowDeviceFilter.class)
public class Booking1JobsTest extends AppTest {
    /**
     * The pickers' time and the expected requested date are built in this zone.
     */
    private static final DateTimeZone AMSTERDAM = DateTimeZone.forID("Europe/Amsterdam");

    /**
     * Set by orderScreen, or by rideRefused, which logs in on its own.
     */
    private MainActivity mMain;

    /** Job 9: the address under the map's centre becomes the pickup; a car 400 m away makes it "now". */
    @Test
    public void pickupFromMap() {
        FragmentOrder order = orderScreen();
        // The geocoded pickup's line reads "Dam 1, 1012 JS Amsterdam, Nederland", but the screen
        // shows "Dam 1, 1012 JS Amsterdam".
        pickup(order, geocoded(52.3731, 4.8926, "Dam", "1", "1012 JS"));
        assertEquals("Dam 1, 1012 JS Amsterdam", text(order, R.id.pickup_address));
        assertEquals("Now", text(order, R.id.pickup_time_text));
        // Nothing of the pickup is stored yet: the ride is created empty for the order.
        JsonObject ride = currentRide();
        assertEquals("new", ride.get("status").getAsString());
        assertFalse(ride.has("departure"));
    }

    /** Job 10: pickup and destination found by typing; the ride goes to the summary as an on-demand ride. */
    @Test
    public void searchPickupAndDestination() {
        FragmentOrder order = orderScreen();
        click(order.requireView(), R.id.pickup_address);
        FragmentAddressSelection selection = awaitFragment(mMain, FragmentAddressSelection.class);
        // choose picks the first suggestion, and the pickup then gets the time "Now".
        choose(selection, R.id.pickup_address, "centraal");
        await(() -> "Now".equals(text(selection, R.id.pickup_time)));
        assertEquals("Stationsplein, 1012 AB Amsterdam", text(selection, R.id.pickup_address));
        choose(selection, R.id.destination_address, "Schiphol");

        awaitFragment(mMain, FragmentSummary.class);
        // awaitStored returns only once the summary has sent the ride with its destination.
        JsonObject ride = awaitStored();
        assertEquals("Stationsplein, 1012 AB Amsterdam", ride.getAsJsonObject("departure").get("addressLine").getAsString());
        assertEquals("airport", ride.getAsJsonObject("destination").get("poiCode").getAsString());
        assertTrue(ride.get("onDemand").getAsBoolean());
    }

    /** Job 10: each searched place fills the field it was picked in, even when the pickup's answers last. */
    @Test
    public void pickupAnsweredAfterDestinationPicked() {
        FragmentOrder order = orderScreen();
        pickup(order, geocoded(52.3731, 4.8926, "Dam", "1", "1012 JS"));
        click(order.requireView(), R.id.destination_address);
        FragmentAddressSelection selection = awaitFragment(mMain, FragmentAddressSelection.class);
        // Both fields list suggestions before either one is picked.
        AutoCompleteTextView pickupField = suggest(selection, R.id.pickup_address, "centraal");
        AutoCompleteTextView destinationField = suggest(selection, R.id.destination_address, "Schiphol");
        // The stand-in answers no place until the destination's lookup has started after the pickup's.
        synchronized (mBackend) {
            pickupField.getOnItemClickListener().onItemClick(null, null, 0, 0);
            // The pickup's lookup has started once this flag is set.
            await(selection::getMGetPlaceIsPickUp);
            destinationField.getOnItemClickListener().onItemClick(null, null, 0, 0);
            // The flag turns false once the destination's lookup has started.
            await(() -> !selection.getMGetPlaceIsPickUp());
        }
        awaitFragment(mMain, FragmentSummary.class);
        JsonObject ride = awaitStored();
        assertEquals(new JsonPrimitive("Stationsplein, 1012 AB Amsterdam"), ride.getAsJsonObject("departure").get("addressLine"));
        assertEquals(new JsonPrimitive("airport"), ride.getAsJsonObject("destination").get("poiCode"));
    }

    /** Job 10: a recent destination tapped while a newly searched pickup is looked up waits for that pickup. */
    @Test
    public void recentDestinationWaitsForTheSearchedPickup() {
        FragmentOrder order = orderScreen();
        pickup(order, geocoded(52.3731, 4.8926, "Dam", "1", "1012 JS"));
        // A single recent address, stored before the selection screen opens and reads it.
        Application.setPrefString(R.string.recent, new Gson().toJson(List.of(new com.peldafen.passenger.data.models.Address(
                52.3413, 4.8893, "Amsterdam", "1078 GZ", "Europaplein 24, 1078 GZ Amsterdam", "NL"))));
        click(order.requireView(), R.id.destination_address);
        FragmentAddressSelection selection = awaitFragment(mMain, FragmentAddressSelection.class);
        AutoCompleteTextView pickupField = suggest(selection, R.id.pickup_address, "centraal");
        synchronized (mBackend) { // the pickup's place is answered once the destination is tapped
            pickupField.getOnItemClickListener().onItemClick(null, null, 0, 0);
            await(selection::getMGetPlaceIsPickUp);
            // Tapped while the lock is held, so the pickup's place has not been answered yet.
            row(selection, R.id.recent_addresses, 0).performClick();
        }
        awaitFragment(mMain, FragmentSummary.class);
        assertEquals("Stationsplein, 1012 AB Amsterdam", awaitStored().getAsJsonObject("departure").get("addressLine").getAsString());
    }

    /** Job 10: once a searched pickup has joined the recent addresses, a recent row tapped gives the address it shows. */
    @Test
    public void recentAddressAfterSearchedPickup() {
        FragmentOrder order = orderScreen();
        Application.setPrefString(R.string.recent, new Gson().toJson(List.of(new com.peldafen.passenger.data.models.Address(
                52.3413, 4.8893, "Amsterdam", "1078 GZ", "Europaplein 24, 1078 GZ Amsterdam", "NL"))));
        click(order.requireView(), R.id.pickup_address);
        FragmentAddressSelection selection = awaitFragment(mMain, FragmentAddressSelection.class);
        choose(selection, R.id.pickup_address, "centraal");
        await(() -> "Now".equals(text(selection, R.id.pickup_time)));
        // The pickup has joined the recent addresses at the top: the top row shows it and gives it.
        View shown = row(selection, R.id.recent_addresses, 0);
        // The line is read before the tap, so what was shown is compared with what was stored.
        String line = text(shown, R.id.place_title);
        shown.performClick();
        awaitFragment(mMain, FragmentSummary.class);
        assertEquals(line, awaitStored().getAsJsonObject("destination").get("addressLine").getAsString());
    }

    /** Job 11: the destination picked by moving the map; the geocoder names the spot under the marker. */
    @Test
    public void destinationFromMap() throws Exception {
        FragmentOrder order = orderScreen();
        pickup(order, geocoded(52.3731, 4.8926, "Dam", "1", "1012 JS"));
        click(order.requireView(), R.id.destination_address);
        FragmentAddressSelection selection = awaitFragment(mMain, FragmentAddressSelection.class);
        click(selection.requireView(), R.id.select_from_map_button);
        FragmentAddressMapSelection map = awaitFragment(mMain, FragmentAddressMapSelection.class);

        // What the map delivers when the camera settles: the centre position and its geocoded address.
        Field geocoder = FragmentAddressMapSelection.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(map)).setFromLocation(List.of(geocoded(52.34, 4.89, "Europaplein", "24", "1078 GZ")));
        // The camera's centre is 52.3413, while the geocoder's address says 52.34.
        map.setCurrentLatLng$passenger(new LatLng(52.3413, 4.8893));
        // Runs what the map runs once its camera settles, without waiting for a real camera.
        new CameraChangeRunnable(map).run();
        await(() -> "Europaplein 24, 1078 GZ Amsterdam".equals(text(map, R.id.address_text)));
        click(map.requireView(), R.id.confirm_button);

        awaitFragment(mMain, FragmentSummary.class);
        JsonObject destination = awaitStored().getAsJsonObject("destination");
        assertEquals("Europaplein", destination.get("streetName").getAsString());
        // The stored latitude is the camera's 52.3413, not the geocoder's 52.34, within 1e-9.
        assertEquals(52.3413, destination.get("latitude").getAsDouble(), 1e-9);
    }

    /** Job 12: a saved place added, renamed through its menu, and used as the destination. */
    @Test
    public void savedPlaceAsDestination() throws Exception {
        FragmentOrder order = orderScreen();
        pickup(order, geocoded(52.3731, 4.8926, "Dam", "1", "1012 JS"));
        click(order.requireView(), R.id.destination_address);
        click(awaitFragment(mMain, FragmentAddressSelection.class).requireView(), R.id.saved_places_button);
        FragmentSavedPlaces places = awaitFragment(mMain, FragmentSavedPlaces.class);
        // Saving returns to the saved places screen, as the next wait checks.
        click(addSavedPlace(places, "Work", "RAI").requireView(), R.id.save);
        awaitFragment(mMain, FragmentSavedPlaces.class);
        assertEquals("Work", text(row(places, R.id.saved_places, 0), R.id.place_title));

        click(row(places, R.id.saved_places, 0), R.id.saved_place_more);
        // The first menu item opens the edit screen, as the next wait checks.
        choosePopupItem(0);
        FragmentAddSavedPlace edit = awaitFragment(mMain, FragmentAddSavedPlace.class);
        assertEquals("Work", text(edit, R.id.saved_place_name));
        type(edit.requireView(), R.id.saved_place_name, "Office");
        click(edit.requireView(), R.id.save);
        awaitFragment(mMain, FragmentSavedPlaces.class);
        assertEquals("Office", text(row(places, R.id.saved_places, 0), R.id.place_title));
        // The renamed place replaces the old one instead of adding a second.
        assertEquals(1, Utils.getSavedPlaces().size());

        row(places, R.id.saved_places, 0).performClick();
        awaitFragment(mMain, FragmentSummary.class);
        JsonObject destination = awaitStored().getAsJsonObject("destination");
        // The saved place's name goes with the destination as its synonym.
        assertEquals("Office", destination.get("synonym").getAsString());
        assertEquals("Europaplein 24, 1078 GZ Amsterdam", destination.get("addressLine").getAsString());
    }

    /**
     * Job 13: a pickup with no car near enough asks for a time; tomorrow 10:30 is chosen in the
     * pickers, then a recent address as destination, and the ride is priced as a booking for then.
     */
    @Test
    public void scheduledPickupTime() {
        FragmentOrder order = orderScreen();
        // This pickup has no car near enough, so the screen asks for a time.
        pickup(order, geocoded(52.3105, 4.7683, "Evert van de Beekstraat", "202", "1118 CP"));
        assertEquals("Pick a time", text(order, R.id.pickup_time_text));
        Application.setPrefString(R.string.recent, new Gson().toJson(List.of(new com.peldafen.passenger.data.models.Address(
                52.3413, 4.8893, "Amsterdam", "1078 GZ", "Europaplein 24, 1078 GZ Amsterdam", "NL"))));

        click(order.requireView(), R.id.pickup_time_text);
        await(() -> order.requireView().findViewById(R.id.pickup_time_container).getVisibility() == View.VISIBLE);
        // Tomorrow at 10:30:01 Amsterdam time; the stored requestedDate has to equal it to the
        // millisecond.
        DateTime chosen = DateTime.now(AMSTERDAM).plusDays(1).withTime(10, 30, 1, 0);
        click(order.requireView(), R.id.pickup_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from 0 and Joda from 1, so Joda's month 10 is the picker's 9.
        date.updateDate(chosen.getYear(), chosen.getMonthOfYear() - 1, chosen.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(order.requireView(), R.id.pickup_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked time shows in the subtitle before it is confirmed.
        assertTrue(text(order, R.id.button_sub_title).contains("10:30"));
        click(order.requireView(), R.id.confirm_pickup_time);

        FragmentAddressSelection selection = awaitFragment(mMain, FragmentAddressSelection.class);
        // For a ride that is booked for later, the selection screen shows the pickup time.
        assertEquals(View.VISIBLE, selection.requireView().findViewById(R.id.pickup_time).getVisibility());
        row(selection, R.id.recent_addresses, 0).performClick();
        awaitFragment(mMain, FragmentSummary.class);
        JsonObject ride = awaitStored();
        assertFalse(ride.get("onDemand").getAsBoolean());
        // Compared as instants, so the offset written in the string does not matter.
        assertEquals(chosen.getMillis(), DateTime.parse(ride.get("requestedDate").getAsString()).getMillis());
        assertEquals("Europaplein 24, 1078 GZ Amsterdam", ride.getAsJsonObject("destination").get("addressLine").getAsString());
    }

    /** The session ended on the server: the order screen says its ride was refused; a tap on the pickup waits for a ride. */
    @Test
    public void rideRefused() throws Exception {
        Intent intent = loginIntent(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // The session ends on the server before MainActivity starts, so the app's first calls with
        // the token are refused.
        api("POST", "users/logout", "{}");
        mMain = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        FragmentOrder order = awaitFragment(mMain, FragmentOrder.class);
        // The refusal shows as a dialog whose message view reads "Authorization Required".
        await(() -> ShadowDialog.getShownDialogs().stream().map(dialog -> dialog.findViewById(android.R.id.message))
                .anyMatch(message -> message instanceof TextView && ((TextView) message).getText().toString().equals("Authorization Required")));
        click(order.requireView(), R.id.pickup_address);
        // The tap does not leave the order screen.
        assertEquals(order, mMain.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** The last car goes offline: "no cars" reaching the order, then the address screen after the user left still ends "now". */
    @Test
    @SuppressWarnings("unchecked")
    public void noCarsAnswerAfterLeaving() throws Exception {
        FragmentOrder order = orderScreen();
        pickup(order, geocoded(52.3731, 4.8926, "Dam", "1", "1012 JS"));
        Ride ride = order.getMRide$passenger();
        // While cars were near, the pickup had a requested date.
        assertNotNull(ride.getRequestedDate());
        Field tables = BackendServer.class.getDeclaredField("mTables");
        tables.setAccessible(true);
        FragmentAddressSelection selection;
        synchronized (mBackend) {
            ((Map<String, Map<String, JsonObject>>) tables.get(mBackend)).get("vehicles").values().forEach(car -> car.addProperty("online", false));
            EventBus.getDefault().post(new OrderAddressEvent(geocoded(52.3676, 4.9041, "Rembrandtplein", "1", "1017 CT")));
            click(order.requireView(), R.id.destination_address);
            selection = awaitFragment(mMain, FragmentAddressSelection.class);
        }
        // Once the lock is let go, the "no cars" answer clears the requested date and makes the
        // ride on demand, after the user left the order screen.
        await(() -> ride.getRequestedDate() == null);
        assertTrue(ride.getOnDemand());
        synchronized (mBackend) {
            // The pickup goes back to the Dam while the lock is held again, and the user goes back
            // to the order screen before the answer.
            OrderAddressEvent picked = new OrderAddressEvent(new com.peldafen.passenger.data.models.Address(
                    52.3731, 4.8926, "Amsterdam", "1012 JS", "Dam 1, 1012 JS Amsterdam", "NL"));
            picked.setPickup(true);
            EventBus.getDefault().post(picked);
            click(selection.requireView(), R.id.back);
            awaitFragment(mMain, FragmentOrder.class);
        }
        await(() -> !ride.getOnDemand());
    }

    /** Location off: the map screen stays put; leaving it before its delayed set-up or the location answer harms nothing. */
    @Test
    @Config(shadows = ShadowNoFix.class, instrumentedPackages = "com.google.android.gms.location")
    public void mapScreenWithoutFix() throws Exception {
        FragmentOrder order = orderScreen();
        click(order.requireView(), R.id.destination_address);
        FragmentAddressSelection selection = awaitFragment(mMain, FragmentAddressSelection.class);
        // The first round answers the location before leaving; the second leaves first and answers
        // after.
        for (int i = 0; i < 2; i++) {
            click(selection.requireView(), R.id.select_from_map_button);
            FragmentAddressMapSelection map = awaitFragment(mMain, FragmentAddressMapSelection.class);
            handMap(map.requireView().findViewById(R.id.map_view));
            if (i == 0) ShadowNoFix.answer();
            click(map.requireView(), R.id.menu_button);
            if (i == 1) ShadowNoFix.answer();
            // A second of looper time lets the screen's delayed set-up run after it was left.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(selection, mMain.getSupportFragmentManager().findFragmentById(R.id.container));
        }
    }

    /** The order screen's map: a spot with no usable address is named so; a route drawn again goes with its marker. */
    @Test
    public void orderMapLookupAndRoute() throws Exception {
        FragmentOrder order = orderScreen();
        // The map is a child fragment in the order screen's own container.
        MapFragment mapFragment = (MapFragment) order.getChildFragmentManager().findFragmentById(R.id.container);
        MapShown map = handMap(mapFragment.requireView().findViewById(R.id.map_container));
        Field geocoder = MapFragment.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        // An Address with nothing set stands for a spot without a usable address.
        shadowOf((Geocoder) geocoder.get(mapFragment)).setFromLocation(List.of(new Address(Locale.getDefault())));
        mapFragment.onCameraIdle();
        // Moves the looper 250 ms on, so the work that the idle camera delays can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        await(() -> "Please choose another place.".equals(ShadowToast.getTextOfLatestToast()));

        // A pickup marker and then a destination marker make the screen draw a route.
        EventBus.getDefault().post(new AddMarkerEvent(new LatLng(52.3731, 4.8926), true));
        EventBus.getDefault().post(new AddMarkerEvent(new LatLng(52.3413, 4.8893), false));
        await(() -> !map.mDrawn.isEmpty());
        // The pickup marker comes again, then the destination marker goes.
        EventBus.getDefault().post(new AddMarkerEvent(new LatLng(52.3731, 4.8926), true));
        EventBus.getDefault().post(new RemoveMarkerEvent(false));
        // Two routes drawn in all, and every one of them was removed.
        assertEquals(2, map.mDrawn.size());
        assertTrue(map.mRemoved.containsAll(map.mDrawn.keySet()));
    }

    // Harmless mistakes the screens check.

    /** A saved place needs both a name and a chosen address; save does nothing without either. */
    @Test
    public void savedPlaceWithoutNameOrAddress() {
        FragmentOrder order = orderScreen();
        click(order.requireView(), R.id.destination_address);
        click(awaitFragment(mMain, FragmentAddressSelection.class).requireView(), R.id.saved_places_button);
        FragmentSavedPlaces places = awaitFragment(mMain, FragmentSavedPlaces.class);
        FragmentAddSavedPlace add = addSavedPlace(places, "Home", null);
        // A name but no address: save keeps the add screen.
        click(add.requireView(), R.id.save);
        assertEquals(add, mMain.getSupportFragmentManager().findFragmentById(R.id.container));

        // An empty name with an address chosen: save still keeps the screen.
        type(add.requireView(), R.id.saved_place_name, "");
        choosePlace(add, "Dam");
        click(add.requireView(), R.id.save);
        assertEquals(add, mMain.getSupportFragmentManager().findFragmentById(R.id.container));
        // Neither save stored a place.
        assertTrue(Utils.getSavedPlaces().isEmpty());
    }

    /** A pickup time before the server's minimal request date is refused with "invalid_time". */
    @Test
    public void pickupTimeBeforeMinimum() {
        FragmentOrder order = orderScreen();
        click(order.requireView(), R.id.pickup_time_text);
        await(() -> order.requireView().findViewById(R.id.pickup_time_container).getVisibility() == View.VISIBLE);
        click(order.requireView(), R.id.pickup_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // One minute before the minimal time; only its hour and minute reach the picker.
        DateTime early = order.getMinimumOrderTime$passenger().minusMinutes(1);
        time.updateTime(early.getHourOfDay(), early.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(order.requireView(), R.id.confirm_pickup_time);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This time is too early."));
        assertEquals(order, mMain.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(View.VISIBLE, order.requireView().findViewById(R.id.pickup_time_container).getVisibility());
    }

    /** Logs Anna in and returns the order screen MainActivity opens, once its new ride exists. */
    private FragmentOrder orderScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginFragment first = awaitFragment(login, LoginFragment.class);
        click(first.requireView(), R.id.email_container);
        LoginEmailFragment email = awaitFragment(login, LoginEmailFragment.class);
        type(email.requireView(), R.id.login_email, "anna@example.com");
        type(email.requireView(), R.id.login_email_password, "secret1");
        click(email.requireView(), R.id.login_email_button);
        mMain = awaitStarted(login, MainActivity.class);
        FragmentOrder order = awaitFragment(mMain, FragmentOrder.class);
        await(() -> OrderManager.getInstance().getCurrentOrder() != null && rides().size() == 1);
        return order;
    }

    /** Hands the order screen the map's geocoded centre, as its map does, and waits for the ETA. */
    private static void pickup(FragmentOrder order, Address address) {
        EventBus.getDefault().post(new OrderAddressEvent(address));
        // The time text stays empty until the ETA has come back.
        await(() -> !text(order, R.id.pickup_time_text).isEmpty());
    }

    /** Opens "add" on the saved places screen and types the name and, when given, an address query. */
    private FragmentAddSavedPlace addSavedPlace(FragmentSavedPlaces places, String name, String query) {
        click(places.requireView(), R.id.saved_places_button);
        FragmentAddSavedPlace add = awaitFragment(mMain, FragmentAddSavedPlace.class);
        type(add.requireView(), R.id.saved_place_name, name);
        if (query != null) choosePlace(add, query);
        return add;
    }

    /** Picks a suggestion for the saved place's address and waits until its details have reached the screen. */
    private static void choosePlace(FragmentAddSavedPlace add, String query) {
        PlaceDetails details = new PlaceDetails();
        // Registered after the screen, so it hears the details after the screen has handled them.
        EventBus.getDefault().register(details);
        choose(add, R.id.saved_place_address, query);
        await(() -> details.mArrived);
        // Unregistered, so it hears no later event.
        EventBus.getDefault().unregister(details);
    }

    /** Notes a place's details posted by the app; registered after the screen, so it hears them after it. */
    public static class PlaceDetails {
        /**
         * Volatile, since the event may be posted on another thread than the one await checks on.
         */
        volatile boolean mArrived;

        @Subscribe
        public void onEvent(OrderAddressEvent event) {
            mArrived = true;
        }
    }

    /** Types the query into an address field and picks the first suggestion once it is listed. */
    private static void choose(Fragment screen, int field, String query) {
        // The listener is given only position 0; the views and id are null.
        suggest(screen, field, query).getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Types the query into an address field; the field once it lists suggestions. */
    private static AutoCompleteTextView suggest(Fragment screen, int field, String query) {
        AutoCompleteTextView view = screen.requireView().findViewById(field);
        view.setText(query);
        // A second of looper time passes the field's typing pause before the lookup starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the field's typing pause
        // The suggestions come from a filter that ShadowDeviceFilter runs off the main thread.
        await(() -> view.getAdapter().getCount() > 0);
        return view;
    }

    /** The row view at position of a list on the screen, once laid out. */
    private static View row(Fragment screen, int list, int position) {
        RecyclerView recycler = screen.requireView().findViewById(list);
        await(() -> {
            // Laying out the rows needs the looper to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return recycler.findViewHolderForAdapterPosition(position) != null;
        });
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses an item of the popup menu shown last (androidx PopupMenu, a window of its own). */
    private static void choosePopupItem(int index) throws ReflectiveOperationException {
        // WindowManagerGlobal is reached by reflection; the last root name is the window added
        // last, which is the popup.
        Class<?> type = Class.forName("android.view.WindowManagerGlobal");
        Object global = type.getMethod("getInstance").invoke(null);
        String[] names = (String[]) type.getMethod("getViewRootNames").invoke(global);
        View root = (View) type.getMethod("getRootView", String.class).invoke(global, names[names.length - 1]);
        ListView list = firstOf(root, ListView.class);
        // Clicked by position alone; no row view is passed.
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Address geocoded(double lat, double lng, String street, String number, String postalCode) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setPostalCode(postalCode);
        address.setLocality("Amsterdam");
        address.setCountryCode("NL");
        address.setAddressLine(0, street + " " + number + ", " + postalCode + " Amsterdam, Nederland");
        return address;
    }

    /** Hands the map view's pending callback a map, as the Maps renderer would, with its my-location button (id 2 by id 1). */
    private static MapShown handMap(MapView view) throws Exception {
        // Two empty views with ids 1 and 2 in a RelativeLayout, the layout the map's my-location
        // button is looked up in.
        RelativeLayout controls = new RelativeLayout(view.getContext());
        for (int id = 1; id <= 2; id++) {
            controls.addView(new View(view.getContext()), new RelativeLayout.LayoutParams(0, 0));
            // The id is set after adding, on the child at index id - 1.
            controls.getChildAt(id - 1).setId(id);
        }
        view.addView(controls);
        return SummaryJobsTest.handMap(view, new MapShown());
    }

    /** SummaryJobsTest's map stand-in; it also names the spot under a point and keeps the lines drawn and what was removed. */
    static class MapShown extends SummaryJobsTest.MapRecorder {
        /**
         * Keyed by identity, so the map never calls the proxies' hashCode or equals, which Proxy
         * would send to invoke.
         */
        final Map<Object, PolylineOptions> mDrawn = new IdentityHashMap<>();
        final Set<Object> mRemoved = Collections.newSetFromMap(new IdentityHashMap<>());

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                // Every screen point maps to 52.3413, 4.8893.
                case "fromScreenLocation": return new LatLng(52.3413, 4.8893);
                // A drawn line gives back the points it was drawn with.
                case "getPoints": return mDrawn.get(proxy).getPoints();
                case "remove":
                    mRemoved.add(proxy);
                    return null;
                default: break;
            }
            Object out = super.invoke(proxy, method, args);
            // The line returned for addPolyline is kept with the options it was drawn with.
            if (method.getName().equals("addPolyline")) mDrawn.put(out, (PolylineOptions) args[0]);
            return out;
        }
    }

    /** The location service with no fix (location off): its answer, null, comes on answer(). */
    @Implements(FusedLocationProviderClient.class)
    public static class ShadowNoFix {
        /**
         * Static because the test calls answer() with no client at hand; it holds only the latest
         * request.
         */
        private static TaskCompletionSource<Location> sFix;

        @Implementation
        protected Task<Location> getCurrentLocation(int priority, CancellationToken token) {
            // Each request replaces the one before, so answer() completes only the latest.
            sFix = new TaskCompletionSource<>();
            return sFix.getTask();
        }

        static void answer() {
            // A null result is the "no fix" answer; idle then runs its listeners.
            sFix.setResult(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Robolectric's own Filter shadow filters on the calling thread; the address fields' filters wait
     * for the place service, which they may do only off the main thread, as a device's Filter runs them.
     */
    @Implements(Filter.class)
    public static class ShadowDeviceFilter {
        @RealObject
        private Filter mReal;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // @Direct calls Filter's real filter, which runs the filtering on its own worker
            // thread.
            reflector(FilterReflector.class, mReal).filter(constraint, listener);
        }

        @ForType(Filter.class)
        interface FilterReflector {
            @Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }

    private static String text(Fragment screen, int id) {
        return text(screen.requireView(), id);
    }

    /** The current order's ride once the summary has sent it with its destination. */
    private JsonObject awaitStored() {
        await(() -> currentRide().has("destination"));
        return currentRide();
    }

    private JsonObject currentRide() {
        JsonArray rides = rides();
        // An order has exactly one ride in these tests.
        assertEquals(1, rides.size());
        return rides.get(0).getAsJsonObject();
    }

    /** The rides of the app's current order, as the backend stand-in holds them. */
    private JsonArray rides() {
        // For example {"where":{"orderId":"..."}}, sent URL-encoded as the filter query parameter.
        String filter = "{\"where\":{\"orderId\":\"" + OrderManager.getInstance().getCurrentOrderId() + "\"}}";
        try {
            return api("GET", "rides?filter=" + URLEncoder.encode(filter, "UTF-8"), null).getAsJsonArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A GET on the backend stand-in with the app's token. */
}
