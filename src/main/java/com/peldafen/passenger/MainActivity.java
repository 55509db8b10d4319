/*
 * Hosts the passenger app's fragment container and navigation drawer. Most screen changes are
 * posted as sticky EventBus NavigationEvents for the navigation manager; a few are done here with
 * direct fragment transactions. onCreate builds the drawer and shows either the main screen or a
 * ride opened from a push-notification extra, then fetches ongoing rides to fill the drawer's
 * reservations badge. Push-notification, close-app, no-network and drawer events reach the
 * subscriber methods only between onResume and onPause, when the activity is registered on the
 * bus. The static Application.APP_ON_BACKGROUND flag is shared by onCreate, onResume and onStop to
 * pair the navigation manager's bus unregistration and re-registration.
 */
package com.peldafen.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.CustomerSession;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.NoNetworkEvent;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.AdvertisementFragment;
import com.peldafen.passenger.fragments.FragmentPromotionOverview;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.managers.NavigationManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Single-container activity: every screen it shows, directly or through NavigationManager,
 * replaces the fragment in R.id.container, and several methods branch on which fragment class is
 * currently there.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request code handed to the Play Services resolution dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Request code checked in onActivityResult; a cancelled result for it shows a notice that the
     * location service is needed.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1337;

    /**
     * Registered for local "registrationComplete" broadcasts in onResume and unregistered in
     * onPause, so it only hears broadcasts sent while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Built once in onCreate with the unknown-host message and a plain OK button.
     */
    private androidx.appcompat.app.AlertDialog mConnectionDialog;

    private DrawerLayout mDrawer;

    private NavigationView mNavView;

    /**
     * The reservations item's action view, used as a badge for the number of active or started
     * rides; countActiveRides shows, updates or hides it.
     */
    private TextView mActiveRideCount;

    /**
     * Turns a drawer selection into a screen change, then closes the drawer and returns true for
     * every item, unknown ids included. Most entries post a sticky MENU NavigationEvent carrying
     * the shared enter/exit animations; being sticky, it still reaches the navigation manager if
     * that subscriber registers after the post.
     */
    private boolean handleDrawerItemSelected(final ArrayList<Integer> animations, final MenuItem item) {
        boolean item_handled = true;
        switch (item.getItemId()) {

            case R.id.nav_drawer_order:
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animations, false));
                break;

            case R.id.nav_promotions:
                // Promotions skip the navigation event: popping with a null name and
                // POP_BACK_STACK_INCLUSIVE empties the whole back stack, so the promotions screen
                // replaces the container as the root with no back entry.
                Fragment fragment = FragmentPromotionOverview.Companion.getInstance();
                getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                transaction.replace(R.id.container, fragment);
                transaction.commit();
                break;

            case R.id.nav_drawer_reservations:
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_orders_overview_fragment, R.id.container, animations, false));
                break;

            case R.id.nav_drawer_profile:
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_profile_fragment, R.id.container, animations, false));
                break;

            case R.id.nav_drawer_payment:
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_paymentsettings_fragment, R.id.container, animations, false));
                break;

            case R.id.nav_drawer_about:
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_about_fragment, R.id.container, animations, false));
                break;

            case R.id.nav_drawer_logout:
                // Logout shows the loader, and both callbacks then do the same work. Navigation to
                // the login activity and clearing of the stored order and ride ids therefore
                // happen whether or not the server call succeeds.
                getLoaderView().show("loader", null);
                Backend.getDefault().getUserManager().logout(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        getLoaderView().hide("loader");

                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, getApplicationContext()));
                        // Clearing the current order and ride ids keeps the next session from
                        // resuming this user's order or ride.
                        Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                        Backend.getDefault().getOrderManager().setCurrentRideId(null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // We don't really care what the response is
                        getLoaderView().hide("loader");

                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, getApplicationContext()));
                        Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                        Backend.getDefault().getOrderManager().setCurrentRideId(null);
                    }
                });
                break;

            default:
                break;
        }
        openCloseDrawer(false);
        return item_handled;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these two request codes get extra handling; any other result just goes to the
        // superclass.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == Activity.RESULT_CANCELED) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString("location_service_needed"))
                            .setPositiveButton(getString("ok"), null)
                            .show();
                }
                break;
            // PayPal results are passed on only when the payment data screen is in the container;
            // otherwise they are dropped.
            case AddPaymentDataFragment.PAYPAL_REQUEST_CODE:
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPaymentDataFragment) {
                    ((AddPaymentDataFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise a sticky BACK NavigationEvent lets the
        // navigation manager decide what to pop.
        if (mDrawer.isDrawerOpen(mNavView)) {
            openCloseDrawer(false);
        } else {
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set and before the drawer titles and dialog message below are
        // looked up by key with getString(String).
        Utils.getTranslation(this, Backend.getDefault().createClient());
        setContentView(R.layout.activity_main);
        getGoogleApiClient();

        mDrawer = findViewById(R.id.rootview);
        mNavView = findViewById(R.id.drawer_nav_view);

        // Shared by every drawer NavigationEvent; position matters, with the enter animation first
        // and the exit animation second.
        final ArrayList<Integer> animations = new ArrayList<>();
        animations.add(R.anim.fragment_enter);
        animations.add(R.anim.fragment_exit);

        mNavView.inflateMenu(R.menu.menu_drawer);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.setMessage(getString("error_unknown_host"));
        builder.setOnDismissListener(null);
        mConnectionDialog = builder.create();

        try {
            // The version title is set first because getPackageInfo is the only call here that can
            // throw NameNotFoundException; if it throws, none of the later titles in this block
            // are set.
            mNavView.getMenu().findItem(R.id.nav_drawer_version).setTitle("V" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            mNavView.getMenu().findItem(R.id.nav_drawer_order).setTitle(getString("drawer_order"));
            mNavView.getMenu().findItem(R.id.nav_drawer_reservations).setTitle(getString("drawer_reservations"));
            // The promotions entry is hidden from the drawer; the promotions screen can still be
            // opened by a promotions push event in onEventMainThread.
            mNavView.getMenu().findItem(R.id.nav_promotions).setVisible(false);
            mNavView.getMenu().findItem(R.id.nav_drawer_profile).setTitle(getString("drawer_profile"));
            mNavView.getMenu().findItem(R.id.nav_drawer_payment).setTitle(getString("drawer_payment"));
            mNavView.getMenu().findItem(R.id.nav_drawer_about).setTitle(getString("drawer_about"));
            mNavView.getMenu().findItem(R.id.nav_drawer_logout).setTitle(getString("drawer_logout"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Relies on the menu resource giving the reservations item a TextView action view;
        // countActiveRides dereferences this field without a check.
        mActiveRideCount = (TextView) mNavView.getMenu().findItem(R.id.nav_drawer_reservations).getActionView();

        mNavView.setNavigationItemSelectedListener(item -> handleDrawerItemSelected(animations, item));

        // Only reads the "sentTokenToServer" flag from the default shared preferences and logs the
        // outcome; it changes no state.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPreferences.getBoolean("sentTokenToServer", false)) {
                    Log.e(TAG, "onReceive: yay alles is goed");
                } else {
                    Log.e(TAG, "onReceive: oopsie niet goed");
                }
            }
        };

        // checkPlayServices returns false, and may finish the activity, when Play Services is
        // missing, so the registration service starts only on supported devices.
        if (checkPlayServices()) {
            startService(new Intent(this, RegistrationIntentService.class));
        }
        // A launch from a push notification carries a Parcelable PushNotificationEvent under
        // "notification". A status_update opens that ride directly; any other type is posted as a
        // sticky event.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("notification")) {
            try {
                PushNotificationEvent event = getIntent().getExtras().getParcelable("notification");
                getIntent().getExtras().remove("notification");
                if ("status_update".equals(event.getType())) {
                    ArrayList<String> filter = new ArrayList<>();
                    filter.add("filter");
                    ArrayList<String> relation = new ArrayList<>();
                    // The relation asks the backend to include order, then payments, then
                    // paymentMethod, so the payment tag can be copied onto the ride below.
                    relation.add("{\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}}");
                    Backend.getDefault().get("rides", event.getRideId(),
                            filter, relation, new Callback() {
                                @Override
                                public void onResponse(final Call call, final Response response) throws IOException {
                                    // The body is read and parsed inside the OkHttp callback, and
                                    // the parsed ride is then handed to the navigation manager to
                                    // open the active-ride screen.
                                    final Ride ride = Utils.fromJson(response.body().string(), Ride.class);
                                    // When the order has payments, the payment method's tag is
                                    // copied onto the ride as its payment method.
                                    if (ride.getOrder().getPayments() != null) {
                                        ride.setPaymentMethod(ride.getOrder().getPayments().
                                                getPaymentMethod().getTag());
                                    }
                                    // Bundle keys come from string resources; vehicle and driver
                                    // are added only when present, so the active-ride fragment can
                                    // receive a ride without them.
                                    Bundle args = new Bundle();
                                    args.putSerializable(getString(R.string.bundle_ride), ride);
                                    if (ride.getVehicle() != null) {
                                        args.putSerializable(getString(R.string.bundle_vehicle), ride.getVehicle());
                                    }
                                    if (ride.getDriver() != null) {
                                        args.putSerializable(getString(R.string.bundle_driver), ride.getDriver());
                                    }
                                    NavigationManager.getinstance(MainActivity.this).showFragment(
                                            R.string.nav_active_ride_fragment,
                                            R.id.container,
                                            null,
                                            false,
                                            args);
                                }

                                @Override
                                public void onFailure(final Call call, final IOException e) {
                                    // Without the ride the main fragment is the start screen, as
                                    // without a notification.
                                    BackgroundExecutor.executeOnMainThread(() -> NavigationManager.getinstance(MainActivity.this)
                                            .showFragment(R.string.nav_main_fragment, R.id.container, null, false, null));
                                }
                            });
                } else {
                    // Posted as sticky so onEventMainThread still receives it once onResume
                    // registers the activity on the bus, after onCreate has finished.
                    EventBus.getDefault().postSticky(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a notification, the main fragment is shown with no back-stack entry and no
            // arguments.
            NavigationManager.getinstance(this).showFragment(R.string.nav_main_fragment, R.id.container, null, false, null);
        }
        // Fills the drawer badge as soon as the activity is created.
        updateActiveCount();
        if (Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = false;
            NavigationManager.getinstance(this).registerEB();
        }

        // Check stripe setup.
        if (!Utils.isNull(getString(R.string.stripe_live_key)) ||
                !Utils.isNull(getString(R.string.stripe_test_key))) {
            CustomerSession.initCustomerSession(this, new com.peldafen.passenger.data.MyEphemeralKeyProvider());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * finish() ends this activity and finishAffinity() also ends the activities below it in the
     * same task; the dialog arguments are not used.
     */
    private void exitApp(final DialogInterface dialogInterface, final int which) {
        finish();
        finishAffinity();
    }

    @Subscribe
    public void onEvent(final CloseAppEvent event) {
        new AlertDialog.Builder(this)
                .setMessage(getString("close_app"))
                .setPositiveButton(getString("ok"), (dialog, which) -> exitApp(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss()
                )
                .show();
    }

    /**
     * Sticky delivery hands over events posted before registration, for example from onCreate or
     * onNewIntent. MAIN_ORDERED queues delivery on the main thread after the poster returns. The
     * event is removed at the end so it is not redelivered on the next registration in onResume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused, IfCanBeSwitch")
    public void onEventMainThread(final PushNotificationEvent event) {
        // When finishing, the method returns before removeStickyEvent, so the event stays sticky
        // for the next subscriber.
        if (isFinishing()) {
            return;
        } else {
            // Any event tied to a ride refreshes the active-ride badge.
            if (event.getRideId() != null) {
                updateActiveCount();
            }
            if (event.shouldShowDialog() && !"promotions".equalsIgnoreCase(event.getCategory())) {
                // Before the dialog opens, all of the app's status-bar notifications are
                // cancelled, so the dialog stands in for them.
                NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nM.cancelAll();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(event.getTitle())
                        .setMessage(event.getMessage())
                        .setPositiveButton(getString("ok"), (dialog, which) -> handleStatusUpdateConfirmed(event, dialog, which));
                // "to_ride" is offered only for status updates and only when the active-ride
                // screen is not already in the container.
                if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) && "status_update".equals(event.getType())) {
                    builder.setNegativeButton(getString("to_ride"), (dialog, which) -> openRideFromNotification(event, dialog, which));
                }
                final AlertDialog dialog = builder.show();
                // Whichever button closes the dialog, dismissal also refreshes the ride screen in
                // the container, if one is showing.
                dialog.setOnDismissListener(this::refreshActiveFragment);
            } else if ("promotions".equalsIgnoreCase(event.getCategory())) {
                // Promotions events replace the container as the root screen after emptying the
                // back stack, the same way the drawer entry does.
                Fragment fragment = FragmentPromotionOverview.Companion.getInstance();
                getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                transaction.replace(R.id.container, fragment);
                transaction.commit();
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * The OK button refreshes the current data only for status updates: ActiveRideFragment reloads
     * its ride, and OrdersOverviewFragment reloads its active rides.
     */
    private void handleStatusUpdateConfirmed(final PushNotificationEvent event, final DialogInterface dialog, final int which) {
        if ("status_update".equalsIgnoreCase(event.getType())) {
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                ((ActiveRideFragment) getSupportFragmentManager().findFragmentById(R.id.container)).upDateData();

            } else {
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment) {
                    ((OrdersOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).getActiveRides();
                }
            }
        }
        event.getAction();
    }

    /**
     * Fetches the notified ride with its order, payments and payment method included, then opens
     * it in the active-ride screen the same way onCreate does. A failed request does nothing, so
     * the user stays on the current screen.
     */
    private void openRideFromNotification(final PushNotificationEvent event, final DialogInterface dialog, final int which) {
        ArrayList<String> filter = new ArrayList<>();
        filter.add("filter");
        ArrayList<String> relation = new ArrayList<>();
        relation.add("{\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}}");
        Backend.getDefault().get("rides", event.getRideId(), filter, relation, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final Ride ride = Utils.fromJson(response.body().string(), Ride.class);
                if (ride.getOrder().getPayments() != null) {
                    ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                }
                Bundle args = new Bundle();
                args.putSerializable(getString(R.string.bundle_ride), ride);
                if (ride.getVehicle() != null) {
                    args.putSerializable(getString(R.string.bundle_vehicle), ride.getVehicle());
                }
                if (ride.getDriver() != null) {
                    args.putSerializable(getString(R.string.bundle_driver), ride.getDriver());
                }
                NavigationManager.getinstance(MainActivity.this).showFragment(
                        R.string.nav_active_ride_fragment,
                        R.id.container,
                        null,
                        false,
                        args);
            }
        });
    }

    /**
     * Refreshes the same two screen types as handleStatusUpdateConfirmed, but for any notification
     * whose dialog is dismissed.
     */
    private void refreshActiveFragment(final DialogInterface dialog) {
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) {
            ((ActiveRideFragment) getSupportFragmentManager().findFragmentById(R.id.container)).upDateData();
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment) {
            ((OrdersOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).getActiveRides();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // An existing activity receives later notifications here; they are posted as sticky events
        // for onEventMainThread rather than opening a ride directly as onCreate does.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("notification")) {
            try {
                final PushNotificationEvent event = intent.getExtras().getParcelable("notification");
                intent.getExtras().remove("notification");
                EventBus.getDefault().postSticky(event);
                Log.e(TAG, "onNewIntent: " + event.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Intents whose scheme equals the Adyen callback scheme are passed on as a sticky
            // PaymentSetupCallbackEvent carrying the intent's data URI.
            if (getString(R.string.adyen_callback_scheme).equals(intent.getScheme())) {
                EventBus.getDefault().postSticky(new PaymentSetupCallbackEvent(intent.getData()));
            }
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the receiver and the bus subscription are both dropped while paused,
        // and sticky events posted meanwhile wait for the next onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded only when MainFragment is in the container; for any
        // other screen they stop at the superclass.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment) {
            getSupportFragmentManager().findFragmentById(R.id.container).
                    onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the advertisement for a company over the current screen, passing the company id as an
     * argument. Dialog-style animations cover both the forward transition and the pop, and
     * addToBackStack lets back return to the previous screen.
     */
    private void showAdvertisementFragment(final Company company) {
        Fragment fragment = AdvertisementFragment.getInstance();
        final Bundle args = new Bundle();
        args.putString(getString(R.string.bundle_company_id), company.getId());
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.dialog_enter, R.anim.dialog_exit,
                R.anim.dialog_enter, R.anim.dialog_exit);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The isRegistered guard is needed because EventBus throws if the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // Returning from the background clears the flag and re-registers the navigation manager,
        // the counterpart of the unregistration in onStop.
        if (Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = false;
            NavigationManager.getinstance(this).registerEB();
        }

        final DateTime lastAd = DateTime.parse(Application.getPrefString(R.string.shared_pref_last_ad, "2010-06-30T00:00"));
        final String inviteCompany = Application.getPrefString(R.string.shared_pref_company, "");
        TextUtils.isEmpty(inviteCompany);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A resolvable error shows the
     * resolution dialog; an unresolvable one finishes the activity. Both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Subscribe
    public void onEvent(final NoNetworkEvent event) {
        // The toast is skipped while finishing, so no message appears over an activity that is
        // closing.
        if (!isFinishing()) {
            Toast.makeText(this, getString("no_network_available_message"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The background flag and the navigation manager's bus registration change together here
        // and in onCreate and onResume, so unregisterEB and registerEB each run once per trip to
        // the background rather than on every stop or resume. A finishing activity has handed over
        // to the next one (logout), whose navigation must stay registered.
        if (!isFinishing() && !Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = true;
            NavigationManager.getinstance(this).unregisterEB();
        }
    }

    /**
     * Opens or closes the drawer
     *
     * @param open true to open the drawer, false to close it
     */
    public void openCloseDrawer(final boolean open) {
        if (open) {
            mDrawer.openDrawer(mNavView);
        } else {
            if (!open) {
                mDrawer.closeDrawer(mNavView);
            }
        }
    }

    /**
     * Asks the backend for the current user's rides in any ongoing status, oldest requested date
     * first, with order payments included. The body is read on the OkHttp callback thread, and
     * counting moves to the main thread because it updates the badge view. A failed request leaves
     * the badge unchanged.
     */
    public void updateActiveCount() {
        // Get ongoing rides.
        final ArrayList<String> getRidesFilter = new ArrayList<>();
        getRidesFilter.add("filter");
        final ArrayList<String> getRidesRelation = new ArrayList<>();
        // The user id is inserted into the where clause, giving for example
        // {"status":{"inq":[...]},"userId":"42"} for user 42.
        getRidesRelation.add(String.format("" +
                "{\"order\":\"requestedDate ASC\"," +
                "\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}," +
                "\"where\":{" +
                "\"status\":{\"inq\":[\"matching\",\"accepted\",\"processing\",\"started\",\"active\"]}," +
                "\"userId\":\"%s\"" +
                "}}", Backend.getDefault().getUserManager().getCurrentUserId()));
        Backend.getDefault().get("rides", getRidesFilter, getRidesRelation, new Callback() {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final String json = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> countActiveRides(json));
            }

            @Override
            public void onFailure(final Call call, final IOException e) {
            }
        });
    }


    /**
     * Counts only rides whose status is "active" or "started", although the query also returns
     * matching, accepted and processing rides. For example, statuses [matching, started, active]
     * give a count of 2 and the badge shows "2"; if every ride is matching, the count is 0 and the
     * badge is hidden.
     */
    private void countActiveRides(final String json) {
        int count = 0;
        final ArrayList<Ride> rides = Utils.fromJson(json,
                new TypeToken<ArrayList<Ride>>() {
                }.getType());
        for (Ride ride : rides) {
            Log.e(TAG, "onSuccess: status " + ride.getStatus() + " " + ride.getForeignId());
            if ("active".equals(ride.getStatus()) || "started".equals(ride.getStatus())) {
                count++;
            }
        }
        // A hidden badge is made visible before its text is set; an already visible badge only
        // gets new text; a count of zero hides it and leaves the old text behind the hidden view.
        if (mActiveRideCount.getVisibility() == View.GONE && count > 0) {
            mActiveRideCount.setVisibility(View.VISIBLE);
            mActiveRideCount.setText(String.valueOf(count));
        } else if (count > 0) {
            mActiveRideCount.setText(String.valueOf(count));
        } else {
            mActiveRideCount.setVisibility(View.GONE);
        }
    }


    @Subscribe
    public void onEvent(final DrawerEvent event) {
        // Lets other screens open or close the drawer without holding a reference to this
        // activity.
        openCloseDrawer(event.mOpenDrawer);
    }
}
