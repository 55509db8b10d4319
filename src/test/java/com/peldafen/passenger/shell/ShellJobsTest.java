/*
 * Tests the app shell: the login start, the drawer's navigation and back stack, the offline
 * notice, logout, a loader driven from a worker thread, the close dialog, push notification
 * launches and the drawer badge. Most tests first call loginIntent, which logs the test user in
 * through the login activity, tears it down, and returns the intent that starts MainActivity.
 * Helpers that call the backend over HTTP, such as bookActiveRide, read the access token that this
 * login stored, so they must run after it. openDrawerEntry and row find and tap drawer rows the
 * way a user would, and currentRideId reads OrderManager's private state by reflection.
 */
package com.peldafen.passenger.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.AppTest;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.OrderManager;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import okhttp3.Response;

/** The app shell's jobs (issue 8): its start, the drawer, back, logout and push notification launches. */
public class ShellJobsTest extends AppTest {

    @Test
    public void startsToLoginScreen() {
        // No login has happened, so the login screen shows its e-mail form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = awaitFragment(login, LoginFragment.class).requireView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email_container).getVisibility());
    }

    @Test
    public void loggedInUserStartsIntoOrderScreen() {
        // The returned intent is discarded because only the stored login matters here. The
        // launcher start should then move straight to MainActivity and finish the login activity.
        loginIntent();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        MainActivity main = awaitStarted(login, MainActivity.class);
        awaitFragment(main, FragmentOrder.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loginIntent()).setup().get();
        awaitFragment(main, FragmentOrder.class);
        NavigationView nav = main.findViewById(R.id.drawer_nav_view);
        // This checks the version entry's title as it appears in the drawer menu.
        assertEquals("V1.0", nav.getMenu().findItem(R.id.nav_drawer_version).getTitle().toString());
        openDrawerEntry(main, R.id.nav_drawer_reservations);
        View toolbar = awaitFragment(main, OrdersOverviewFragment.class).requireView().findViewById(R.id.menu_toolbar);
        // While the overview is open, its toolbar is registered on the default EventBus. Opening
        // another screen must unregister it, which the check after the profile step confirms.
        assertTrue(EventBus.getDefault().isRegistered(toolbar));
        openDrawerEntry(main, R.id.nav_drawer_profile);
        awaitFragment(main, ProfileFragment.class);
        assertFalse(EventBus.getDefault().isRegistered(toolbar)); // the closed screen's toolbar hears no more
        openDrawerEntry(main, R.id.nav_drawer_payment);
        // A screen opened and closed, then another opened: a drawer entry still clears the back stack.
        View payments = awaitFragment(main, PaymentSettingsFragment.class).requireView();
        ListView list = payments.findViewById(R.id.payment_mothodlist);
        // Opening the add form before the list has loaded would test an unfinished screen, so the
        // test waits for the list first.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1); // loaded: rows beside the footer
        click(payments, R.id.add_payment_method);
        // On the add form, the toolbar's hamburger button leads back to the payment settings,
        // which is what the next await expects.
        click(awaitFragment(main, AddPaymentDataFragment.class).requireView(), R.id.toolbar_hamburger);
        click(awaitFragment(main, PaymentSettingsFragment.class).requireView(), R.id.add_payment_method);
        awaitFragment(main, AddPaymentDataFragment.class);
        openDrawerEntry(main, R.id.nav_drawer_about);
        awaitFragment(main, AboutFragment.class);
        // The add form was opened twice through the payment screen, but the About entry must still
        // leave no back stack entries behind.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        openDrawerEntry(main, R.id.nav_drawer_order);
        awaitFragment(main, FragmentOrder.class);
    }

    @Test
    public void callMadeOfflineShowsTheNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loginIntent()).setup().get();
        awaitFragment(main, FragmentOrder.class);
        // Setting the active network to null makes the device look offline. The request that
        // opening reservations starts should then show the no-network toast.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openDrawerEntry(main, R.id.nav_drawer_reservations);
        await(() -> main.getString("no_network_available_message").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutReturnsToLoginScreen() throws IOException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, loginIntent()).setup();
        MainActivity main = controller.get();
        awaitFragment(main, FragmentOrder.class);
        // The test waits for a current order id so the null check after logout shows that logout
        // cleared it.
        await(() -> Backend.getDefault().getOrderManager().getCurrentOrderId() != null);
        // The token is saved before logout so it can be replayed afterwards. A 401 answer for that
        // token then shows the backend no longer accepts it.
        String token = Application.getPrefString(R.string.property_access_token, null);

        openDrawerEntry(main, R.id.nav_drawer_logout);
        // As on a device: the finishing activity pauses, the login screen comes up, then it stops.
        peekStarted(main);
        // The main activity is paused before the login activity is awaited and is stopped and
        // destroyed only after, matching the order described above.
        controller.pause();
        LoginActivity login = awaitStarted(main, LoginActivity.class);
        controller.stop().destroy();

        assertTrue(main.isFinishing());
        assertNull(Backend.getDefault().getOrderManager().getCurrentOrderId());
        assertNull(currentRideId());
        assertEquals(401, call(token, "GET", "api/users/u1", null).code());
        // The login screen works: anna logs in again.
        assertEquals(MainActivity.class.getName(), loginIntent(login).getComponent().getClassName());
    }

    @Test
    public void loaderShownAndHiddenFromAWorkerThreadIsGone() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The loader is shown and then hidden from a thread other than the main thread.
        Thread worker = new Thread(() -> {
            login.getLoaderView().show("loading", null);
            login.getLoaderView().hide("loading");
        });
        worker.start();
        worker.join();
        // Idling the main looper lets any work that the worker's calls posted run before the
        // check. The loader must end up hidden, so the hide must not be overtaken by the show.
        ShadowLooper.idleMainLooper();
        assertFalse(login.getLoaderView().isShowing("loading"));
    }

    @Test
    public void backOnEmptyBackStackAsksToCloseApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, loginIntent()).setup().get();
        awaitFragment(main, FragmentOrder.class);
        main.onBackPressed();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString("close_app"), shadowOf(dialog).getMessage().toString());
        // Confirming the close dialog must finish the activity, and that is awaited because it may
        // happen after the click returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(main::isFinishing);
    }

    @Test
    public void statusUpdateNotificationOpensActiveRide() throws IOException {
        Intent intent = loginIntent();
        // The booking reads the access token that loginIntent stored, so the intent must be built
        // first.
        String rideId = bookActiveRide();
        intent.putExtra("notification", notification("status_update", rideId, "Your taxi is on its way"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ActiveRideFragment active = awaitFragment(main, ActiveRideFragment.class);
        // The opened screen receives the whole Ride as a serializable argument, and its id must
        // match the ride the notification named.
        assertEquals(rideId, ((Ride) active.requireArguments().getSerializable(main.getString(R.string.bundle_ride))).getId());

        // A ride that can't be loaded: the main screen shows, as without a notification.
        intent.putExtra("notification", notification("status_update", "no-such-ride", "Your taxi is on its way"));
        awaitFragment(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), FragmentOrder.class);
    }

    @Test
    public void otherNotificationShowsItsDialog() {
        Intent intent = loginIntent();
        intent.putExtra("notification", notification("message", null, "Have a nice trip"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Have a nice trip", shadowOf(dialog).getMessage().toString());
        // A plain message notification shows a dialog without its negative button.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void drawerBadgeCountsActiveRides() throws IOException {
        Intent intent = loginIntent();
        // With one active ride booked before MainActivity starts, the reservations badge should
        // read "1". It is checked with the drawer open and only after the count has loaded.
        bookActiveRide();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.rootview);
        drawer.openDrawer(GravityCompat.START, false);
        await(() -> "1".equals(badge(main).getText().toString()));
        assertEquals(View.VISIBLE, badge(main).getVisibility());
    }

    /** Logs anna in by e-mail on the login screens, which then close; the intent they start MainActivity with. */
    private Intent loginIntent() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Intent main = loginIntent(controller.get());
        // The login activity is taken through pause, stop and destroy so that it does not linger
        // while later screens run.
        controller.pause().stop().destroy();
        return main;
    }

    /** Books a ride for anna over HTTP and has the stand-in move it to active; its id. */
    private String bookActiveRide() throws IOException {
        String token = Application.getPrefString(R.string.property_access_token, null);
        // The order is created first because the ride refers to it by orderId, and both ids are
        // read from the JSON bodies the backend returns.
        String orderId = id(call(token, "POST", "api/orders", "{\"userId\":\"u1\"}"));
        String rideId = id(call(token, "POST", "api/rides", "{\"orderId\":\"" + orderId + "\",\"userId\":\"u1\","
                + "\"departure\":{\"latitude\":52.3731,\"longitude\":4.8926,\"addressLine\":\"Dam\"}}"));
        // A status other than 200 fails the test here, before any test relies on the ride being
        // active.
        assertEquals(200, call(token, "PATCH", "api/rides/" + rideId, "{\"status\":\"active\"}").code());
        return rideId;
    }

    private static String id(Response response) throws IOException {
        // The body is read as a string, which consumes it, so each response can be passed to this
        // method only once.
        JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
        return json.get("id").getAsString();
    }

    private static PushNotificationEvent notification(String type, String rideId, String message) {
        // The seven values are read back in this order from position 0. The fourth is the ride id,
        // which is null for notifications that are not about a ride, and the last is the type that
        // selects how the app handles the notification.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(null);
        parcel.writeString("ride");
        parcel.writeString(message);
        parcel.writeString(rideId);
        parcel.writeInt(1);
        parcel.writeString("Taxi");
        parcel.writeString(type);
        parcel.setDataPosition(0);
        return PushNotificationEvent.CREATOR.createFromParcel(parcel);
    }

    /** Opens the drawer and taps the entry's row. */
    private static void openDrawerEntry(MainActivity main, int id) {
        DrawerLayout drawer = main.findViewById(R.id.rootview);
        // The drawer opens without animation, but its rows may not be laid out at once, so the row
        // is awaited before the click.
        drawer.openDrawer(GravityCompat.START, false);
        await(() -> row(drawer, id) != null);
        row(drawer, id).performClick();
        // Idling after the tap runs the navigation the click queued, so callers can wait for the
        // new screen directly.
        ShadowLooper.idleMainLooper();
    }

    private static View row(View view, int id) {
        // This is a depth-first search through the view tree that returns the first drawer row
        // whose menu item has the given id, or null if no such row is found.
        if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView badge(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.drawer_nav_view);
        // The badge is the action view of the reservations menu item and is assumed to be a
        // TextView.
        return (TextView) nav.getMenu().findItem(R.id.nav_drawer_reservations).getActionView();
    }

    private static String currentRideId() {
        try {
            // mCurrentRideId is private in OrderManager, so it is read by reflection from the
            // default Backend's order manager.
            java.lang.reflect.Field field = OrderManager.class.getDeclaredField("mCurrentRideId");
            field.setAccessible(true);
            return (String) field.get(Backend.getDefault().getOrderManager());
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test outright instead of looking like a
            // cleared ride id.
            throw new AssertionError(e);
        }
    }
}
