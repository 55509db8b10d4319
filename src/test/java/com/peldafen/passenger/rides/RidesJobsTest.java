/*
 * Tests the ride overview, the active ride screen and ride rating against the rides the backend
 * holds for the logged-in test user. openRides logs in and fills the mMain field, which openRide
 * and the later drawer navigation read; openRide then opens a row by flat position, and openRating
 * and rate switch the ride screen's data panel. Every step waits through await, because the
 * screens load data asynchronously, and the stored ratings are then checked over HTTP through
 * ratingsOf.
 */
package com.peldafen.passenger.rides;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.RateFragment;
import com.peldafen.passenger.fragments.RideDataFragment;
import com.peldafen.passenger.views.MenuToolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 12: my rides (jobs 21, 22 and 24) against the rides the backend stand-in holds for Anna. */
public class RidesJobsTest extends AppTest {
    /**
     * This is set by openRides, so every test must call openRides before it calls openRide or uses
     * the drawer.
     */
    private MainActivity mMain;

    @Test
    public void overviewListsActiveRidesThenPastRidesAndLoadsTheNextPage() {
        ExpandableListView list = openRides();
        // The nine rows are two group titles, two active rides and five past rides, so the first
        // page holds seven rides.
        assertEquals(Arrays.asList(app("active_rides"), "05-01-2030 09:00", "10-01-2030 10:30",
                app("past_rides"), "30-08-2024 18:00", "15-07-2024 08:30", "02-06-2024 20:45", "20-05-2024 14:00",
                "12-04-2024 09:15"), rows(list));

        // Selecting the last flat position scrolls the list to its end. The test then expects
        // exactly one more row, which is the next page's only ride.
        list.setSelection(list.getCount() - 1);
        await(() -> list.getCount() == 10);
        assertEquals("01-03-2024 11:00", rows(list).get(9));
    }

    @Test
    public void activeRideShowsWhatActiveDataAnswersAndFollowsItsStatus() throws IOException {
        // Flat position 2 is the second active ride: 0 is the active title, 1 is the first active
        // ride, and 2 is the second (10-01-2030 10:30), which is ride r7 in the PATCH below.
        ActiveRideFragment ride = openRide(openRides(), 2);
        View data = dataPanel(ride, RideDataFragment.class).requireView();
        await(() -> text(data, R.id.ride_data_driver).equals(app("driver") + ": Jan Bakker"));
        assertEquals(app("status_accepted"), text(data, R.id.ride_data_status));
        assertEquals(app("vehicle") + ": Toyota Prius GX-123-B", text(data, R.id.ride_data_vehicle));
        assertEquals(app("title_reservation"), title(ride));

        // The status is changed directly on the backend, so the screen can learn of it only by
        // asking again.
        api("PATCH", "rides/r7", "{\"status\":\"started\"}");
        // This advances the main looper's clock by 30 seconds so that delayed main-thread work
        // posted within that span runs. Only then does the test wait for the status text and the
        // title to change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> text(data, R.id.ride_data_status).equals(app("status_started")));
        assertEquals(app("title_to_destination"), title(ride));
    }

    @Test
    public void ratingIsStoredAndASecondRatingUpdatesIt() throws IOException {
        // Flat position 4 is the first past ride: the active title, two active rides and the past
        // title occupy positions 0 to 3. Its id is r6.
        ActiveRideFragment ride = openRide(openRides(), 4);
        assertEquals(app("rating_send"), rate(ride, openRating(ride), 4, "Friendly driver"));
        JsonArray stored = ratingsOf("r6");
        assertEquals(1, stored.size());
        assertEquals(4, stored.get(0).getAsJsonObject().get("score").getAsInt());
        assertEquals("Friendly driver", stored.get(0).getAsJsonObject().get("comment").getAsString());

        RateFragment again = openRating(ride);
        // Reopening the rating form shows the earlier note, which means the app read back the
        // stored rating.
        assertEquals("Friendly driver", text(again.requireView(), R.id.rate_ride_note));
        assertEquals(app("rating_updated"), rate(ride, again, 2, "Late pickup"));
        stored = ratingsOf("r6");
        // The second send updates the rating, so the backend still holds one rating, now with
        // score 2 and the new comment.
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getAsJsonObject().get("score").getAsInt());
        assertEquals("Late pickup", stored.get(0).getAsJsonObject().get("comment").getAsString());
    }

    @Test
    public void ratingWithoutScoreIsRefused() throws IOException {
        RateFragment rate = openRating(openRide(openRides(), 4));
        type(rate.requireView(), R.id.rate_ride_note, "No stars");
        click(rate.requireView(), R.id.rate_ride_button);
        // Without stars the app refuses locally with an alert, and the zero count below confirms
        // that nothing reached the backend.
        assertEquals(app("no_rating_msg"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, ratingsOf("r6").size());
    }

    @Test
    public void ratingAnsweredAfterLeavingTheRideIsStored() throws IOException {
        RateFragment rate = openRating(openRide(openRides(), 4));
        ((RatingBar) rate.requireView().findViewById(R.id.rate_ride_ratebar)).setRating(5);
        // While the mBackend lock is held, the rating request stays unanswered, so the click and
        // the drawer navigation both happen before the reply. The wait for getActivity() to return
        // null confirms the rating screen has been detached.
        synchronized (mBackend) { // the stand-in answers once the user has left
            click(rate.requireView(), R.id.rate_ride_button);
            ((NavigationView) mMain.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_reservations, 0);
            await(() -> rate.getActivity() == null);
        }
        // Once the lock is released, the reply reaches the detached screen. The private mRating
        // field becoming non-null shows the answer was taken instead of dropped.
        await(() -> ReflectionHelpers.getField(rate, "mRating") != null); // the screen took the answer
        assertEquals(1, ratingsOf("r6").size());
    }

    /** Logs in and opens the drawer's reservations; the overview's list once both groups are loaded. */
    private ExpandableListView openRides() {
        mMain = loginAsAnna();
        ((DrawerLayout) mMain.findViewById(R.id.rootview)).openDrawer(GravityCompat.START, false);
        ((NavigationView) mMain.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_reservations, 0);
        // The list lives in the overview fragment's view, which exists only once the fragment is
        // attached, so the fragment is awaited first.
        ExpandableListView list = awaitFragment(mMain, OrdersOverviewFragment.class).requireView().findViewById(R.id.orders_overview_list);
        // The count of 9 is the first page together with both group titles; anything less means a
        // group is still loading.
        await(() -> list.getCount() == 9);
        return list;
    }

    /** Taps the list's row at the flat position; the ride screen it opens. */
    private ActiveRideFragment openRide(ExpandableListView list, int position) {
        // performItemClick needs a view, a position and an id, so all three are taken from the
        // adapter at the same flat position to match a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return awaitFragment(mMain, ActiveRideFragment.class);
    }

    private RateFragment openRating(ActiveRideFragment ride) {
        View data = dataPanel(ride, RideDataFragment.class).requireView();
        // The rate button becomes visible only after the ride's data has loaded, and clicking
        // earlier would do nothing useful.
        await(() -> data.findViewById(R.id.ride_data_rate).getVisibility() == View.VISIBLE);
        click(data, R.id.ride_data_rate);
        // The click replaces the data panel's child fragment, so the rating form is awaited in
        // that same container.
        RateFragment rate = dataPanel(ride, RateFragment.class);
        await(() -> rate.getView() != null);
        return rate;
    }

    /** Rates with stars and a note and sends it; the message the app answers with, after closing it. */
    private String rate(ActiveRideFragment ride, RateFragment rate, int stars, String note) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.requireView().findViewById(R.id.rate_ride_ratebar)).setRating(stars);
        type(rate.requireView(), R.id.rate_ride_note, note);
        click(rate.requireView(), R.id.rate_ride_button);
        // The app's loader is a dialog too: wait for the message dialog.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        // After the dialog is dismissed, the ride screen puts its data panel back. Waiting for it
        // here lets a second openRating find the data fragment again.
        dataPanel(ride, RideDataFragment.class);
        return message;
    }

    private static <T extends Fragment> T dataPanel(ActiveRideFragment ride, Class<T> type) {
        // The container can briefly hold the old fragment after a switch, so the wait continues
        // until it holds the requested type before casting.
        await(() -> type.isInstance(ride.getChildFragmentManager().findFragmentById(R.id.data_container)));
        return type.cast(ride.getChildFragmentManager().findFragmentById(R.id.data_container));
    }

    /** The rows the list shows: group titles and each ride's date. */
    private static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView date = row.findViewById(R.id.ride_date);
            // Ride rows have a ride_date view, and group rows do not, so its absence marks a group
            // title row.
            rows.add(date != null ? date.getText().toString() : text(row, R.id.ride_group_title));
        }
        return rows;
    }

    private static String title(ActiveRideFragment ride) {
        return ((MenuToolbar) ride.requireView().findViewById(R.id.menu_toolbar)).getTitle();
    }

    private static String app(String key) {
        return Application.getSharedInstance().getString(key);
    }

    private static JsonArray ratingsOf(String rideId) throws IOException {
        // URLEncoder.encode with a charset name throws UnsupportedEncodingException, which is an
        // IOException, so this method declares throws IOException. For r6 the query is the JSON
        // filter {"where":{"rideId":"r6"}}, URL-encoded into a single query parameter.
        String filter = URLEncoder.encode("{\"where\":{\"rideId\":\"" + rideId + "\"}}", StandardCharsets.UTF_8.name());
        return api("GET", "ratings?filter=" + filter, null).getAsJsonArray();
    }

    /** A call to the backend stand-in with the app's own client, which sends the logged-in user's token. */
}
